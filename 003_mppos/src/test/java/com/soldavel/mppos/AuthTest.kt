/*
 * Tests login through the server's HTTP API: a newer token makes an older one fail on a protected
 * endpoint, and repeated bad passwords for one user end in a 429 refusal.
 */
package com.soldavel.mppos

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.call.body
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AuthTest {
    @Test
    fun adminLogsInAndASecondLoginRetiresTheFirstToken() = serverTest { client ->
        val first = client.login()
        assertEquals(HttpStatusCode.OK, client.get("/api/expenses/categories") { bearerAuth(first) }.status)
        val second = client.login()
        // The first token was accepted above, but after the second login it gets 401.
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/expenses/categories") { bearerAuth(first) }.status)
        assertEquals(HttpStatusCode.OK, client.get("/api/expenses/categories") { bearerAuth(second) }.status)
    }

    @Test
    fun fiveWrongPasswordsLockTheUserOut() = serverTest { client ->
        repeat(5) {
            val wrong: AuthResponse = client.post("/api/login") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest("lockme", "bad"))
            }.body()
            assertFalse(wrong.success)
        }
        // The sixth attempt gets status 429 instead of a failed-login body.
        val locked = client.post("/api/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest("lockme", "bad"))
        }
        assertEquals(HttpStatusCode.TooManyRequests, locked.status)
        // The lockout covers lockme only, so the login helper still gets a non-blank token.
        assertTrue(client.login().isNotBlank())
    }
}
