/*
 * Manages user accounts and per-role permissions, and every route requires MANAGE_USERS. Users are
 * read and saved through the Users table. The role is stored by enum name, and permissions are
 * stored as a comma-separated list of Permission names that parsePermissions reads back. Role
 * permission lists live in RolePermissions, one row per role name, and the PUT route upserts them.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Permission
import com.soldavel.mppos.User
import com.soldavel.mppos.UserRole
import com.soldavel.mppos.database.tables.RolePermissions
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.security.PasswordHasher
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.security.parsePermissions
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

fun Route.userRoutes() {
    // The password hash never leaves the server; permissions are the user's own, without the
    // role defaults that login adds.
    get("/users") {
        if (!call.checkPermission(Permission.MANAGE_USERS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val users = dbQuery {
            Users.selectAll().orderBy(Users.id).mapNotNull { row ->
                val role = try { UserRole.valueOf(row[Users.role]) } catch (e: Exception) { return@mapNotNull null }
                User(
                    id = row[Users.id],
                    username = row[Users.username],
                    fullName = row[Users.fullName],
                    role = role,
                    isActive = row[Users.isActive],
                    permissions = parsePermissions(row[Users.permissions])
                )
            }
        }
        call.respond(users)
    }

    // id 0 adds the user; any other id updates it, keeping the password when none is sent.
    post("/users") {
        if (!call.checkPermission(Permission.MANAGE_USERS)) { call.respond(HttpStatusCode.Forbidden); return@post }
        val user = call.receive<User>()
        // Names are joined by commas: CREATE_SALE and PROCESS_RETURN become
        // CREATE_SALE,PROCESS_RETURN.
        val permissions = user.permissions.joinToString(",") { it.name }
        val id = dbQuery {
            if (user.id == 0) {
                Users.insert {
                    it[username] = user.username
                    it[password] = PasswordHasher.hash(user.password ?: "")
                    it[fullName] = user.fullName
                    it[role] = user.role.name
                    it[isActive] = user.isActive
                    it[Users.permissions] = permissions
                } get Users.id
            } else {
                Users.update({ Users.id eq user.id }) {
                    it[username] = user.username
                    // An empty or missing password leaves the stored hash as it is.
                    if (!user.password.isNullOrEmpty()) it[password] = PasswordHasher.hash(user.password!!)
                    it[fullName] = user.fullName
                    it[role] = user.role.name
                    it[isActive] = user.isActive
                    it[Users.permissions] = permissions
                }
                user.id
            }
        }
        // The reply carries the stored id, which is the new one for an insert, and never the
        // password that was sent.
        call.respond(user.copy(id = id, password = null))
    }

    get("/roles/permissions") {
        if (!call.checkPermission(Permission.MANAGE_USERS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val map = dbQuery {
            // Keyed by the role name as stored, each with its parsed permission list.
            RolePermissions.selectAll().associate { it[RolePermissions.role] to parsePermissions(it[RolePermissions.permissions]).toList() }
        }
        call.respond(map)
    }

    put("/roles/permissions") {
        if (!call.checkPermission(Permission.MANAGE_USERS)) { call.respond(HttpStatusCode.Forbidden); return@put }
        // The body maps role names to their full permission lists, and each list replaces what is
        // stored for that role.
        val map = call.receive<Map<String, List<Permission>>>()
        dbQuery {
            map.forEach { (roleName, perms) ->
                val joined = perms.joinToString(",") { it.name }
                // The role is updated first, and a row is inserted only when none matched, so each
                // role keeps a single row. Roles absent from the body are left unchanged.
                val updated = RolePermissions.update({ RolePermissions.role eq roleName }) { it[permissions] = joined }
                if (updated == 0) RolePermissions.insert { it[role] = roleName; it[permissions] = joined }
            }
        }
        call.respond(HttpStatusCode.OK)
    }
}
