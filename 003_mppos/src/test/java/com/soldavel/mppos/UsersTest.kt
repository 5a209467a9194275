/*
 * Checks user and role management through the server's HTTP routes, logging in as admin for setup
 * and as the new user to see what that user may do. The first test covers saving a user with a
 * role and an extra permission, listings that never return the password, and an edit without a
 * password that keeps the old one. The second changes a role's permission map on the server and
 * expects the change to apply to a user already logged in. It then puts the original map back in
 * finally, so later tests see the usual roles.
 */
package com.soldavel.mppos

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UsersTest {
    @Test
    fun aUserWithARoleIsSavedReadBackKeepsItsPasswordAndLogsIn() = serverTest { client ->
        val admin = client.login()
        val name = "clerk${System.nanoTime()}"
        val saved = client.saveUser(admin, User(username = name, password = "pw1", fullName = "موظف", role = UserRole.SUPERVISOR, permissions = setOf(Permission.MANAGE_EXPENSES)))

        val listed = client.get("/api/users") { bearerAuth(admin) }.body<List<User>>().single { it.username == name }
        assertEquals(saved.id, listed.id)
        assertEquals(UserRole.SUPERVISOR, listed.role)
        assertEquals(setOf(Permission.MANAGE_EXPENSES), listed.permissions)
        // The listing leaves the password out.
        assertNull(listed.password)

        // As UsersScreen saves an edit with the password field left empty.
        client.saveUser(admin, listed.copy(fullName = "موظف أول"))
        val login: AuthResponse = client.post("/api/login") {
            contentType(ContentType.Application.Json); setBody(LoginRequest(name, "pw1"))
        }.body()
        assertEquals("موظف أول", login.user?.fullName)
        assertTrue(Permission.MANAGE_EXPENSES in login.user!!.permissions)
        // Even with an extra permission, a supervisor is refused the user list.
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/users") { bearerAuth(login.token!!) }.status)
    }

    @Test
    fun aRolesPermissionsAreChangedReadBackAndApplyToItsUsers() = serverTest { client ->
        val admin = client.login()
        val name = "cashier${System.nanoTime()}"
        client.saveUser(admin, User(username = name, password = "pw", fullName = "Cashier", role = UserRole.USER))
        val cashier = client.login(name, "pw")
        val reports = "/api/reports/transactions?startDate=0&endDate=1"
        // A plain user may not see reports before the change.
        assertEquals(HttpStatusCode.Forbidden, client.get(reports) { bearerAuth(cashier) }.status)

        val original: Map<String, List<Permission>> = client.get("/api/roles/permissions") { bearerAuth(admin) }.body()
        try {
            client.put("/api/roles/permissions") {
                bearerAuth(admin); contentType(ContentType.Application.Json)
                // The infix `to` binds looser than +, so USER's list gains VIEW_REPORTS. Adding
                // that pair to the map replaces only the USER entry.
                setBody(original + ("USER" to original.getValue("USER") + Permission.VIEW_REPORTS))
            }
            val reread: Map<String, List<Permission>> = client.get("/api/roles/permissions") { bearerAuth(admin) }.body()
            // The lists are compared as sets, so order and any repeats do not matter.
            assertEquals(original.getValue("USER").toSet() + Permission.VIEW_REPORTS, reread.getValue("USER").toSet())
            assertEquals(original.getValue("SUPERVISOR").toSet(), reread.getValue("SUPERVISOR").toSet())
            // The cashier's token was issued before the change, yet reports now open, so the check
            // must use the role's current permissions.
            assertEquals(HttpStatusCode.OK, client.get(reports) { bearerAuth(cashier) }.status)
        } finally {
            client.put("/api/roles/permissions") {
                bearerAuth(admin); contentType(ContentType.Application.Json); setBody(original)
            }
        }
    }
}
