package com.soldavel.mppos.security

import com.soldavel.mppos.Permission
import com.soldavel.mppos.UserRole
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.RolePermissions
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.getDefaultPermissions
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Whether the caller's user holds the permission now, merged as at login: ADMIN holds all; the
 * others hold their role's defaults (RolePermissions, else getDefaultPermissions) plus their own.
 * An inactive or unknown user holds none.
 */
suspend fun checkPermission(call: ApplicationCall, permission: Permission): Boolean {
    val userId = call.principal<JWTPrincipal>()?.payload?.getClaim("userId")?.asInt() ?: return false
    return DatabaseFactory.dbQuery {
        val user = Users.selectAll().where { Users.id eq userId }.singleOrNull() ?: return@dbQuery false
        if (!user[Users.isActive]) return@dbQuery false
        val role = runCatching { UserRole.valueOf(user[Users.role]) }.getOrNull() ?: return@dbQuery false
        if (role == UserRole.ADMIN) return@dbQuery true
        val roleDefaults = RolePermissions.selectAll().where { RolePermissions.role eq role.name }.singleOrNull()
            ?.get(RolePermissions.permissions)?.let(::parsePermissions)
        val defaults = if (roleDefaults.isNullOrEmpty()) getDefaultPermissions(role) else roleDefaults
        permission in defaults + parsePermissions(user[Users.permissions])
    }
}

@JvmName("checkCallPermission")
suspend fun ApplicationCall.checkPermission(permission: Permission): Boolean = checkPermission(this, permission)

fun parsePermissions(list: String): Set<Permission> =
    list.split(",").map { it.trim() }.filter { it.isNotBlank() }
        .mapNotNull { runCatching { Permission.valueOf(it) }.getOrNull() }.toSet()
