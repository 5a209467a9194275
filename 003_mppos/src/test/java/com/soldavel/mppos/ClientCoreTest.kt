/*
 * Drives the client's ProductApi and screen actions against a server started by LiveServer, all
 * through one shared sign-in. loggedIn starts that server and signs in as admin, which leaves the
 * token in ProductApi.authToken. Every later ProductApi call reads that token, and so does the raw
 * Ktor client in the cheque test. A test that swaps the token must sign in again before it
 * returns. Names built from System.nanoTime keep repeated runs from matching rows left by earlier
 * ones.
 */
package com.soldavel.mppos

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.ChequeSetClearedCoroutine
import com.soldavel.mppos.ui.CreateLocalBackupAction
import com.soldavel.mppos.ui.PermissionsScreen
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The client's own API and screen pieces against the real server.
 */
class ClientCoreTest {
    private suspend fun loggedIn(): ProductApi {
        LiveServer.start()
        val api = ProductApi()
        val response = api.login(LoginRequest("admin", "123"))
        assertTrue(response.success)
        // The token is held at class level, not in api, so this check proves that every ProductApi
        // made afterwards will carry it.
        assertEquals(response.token, ProductApi.authToken)
        return api
    }

    @Test
    fun savesAUserAndChangesARolesPermissions() = runBlocking {
        val api = loggedIn()
        val name = "clerk${System.nanoTime()}"
        api.saveUser(User(username = name, password = "pw1", fullName = "Clerk", role = UserRole.USER, permissions = setOf(Permission.ADD_STOCK)))
        // single throws unless exactly one user has the fresh name, so saving the user twice would
        // also fail here.
        val saved = api.getUsers().single { it.username == name }
        assertEquals(setOf(Permission.ADD_STOCK), saved.permissions)

        val before = api.getRolePermissions()
        // Adding a pair to the map replaces only the USER entry, and the other roles are sent back
        // unchanged.
        api.updateRolePermissions(before + ("USER" to listOf(Permission.VIEW_DASHBOARD, Permission.VIEW_REPORTS)))
        assertEquals(listOf(Permission.VIEW_DASHBOARD, Permission.VIEW_REPORTS), api.getRolePermissions()["USER"])
        // Puts the original role permissions back, so tests that follow see the roles as they
        // were.
        api.updateRolePermissions(before)
    }

    @Test
    fun thePermissionsScreenShowsAFailedLoadWithoutSaveAndAFailedSave() = runBlocking {
        loggedIn()
        Ui { PermissionsScreen {} }.use { ui ->
            ui.await("the roles and Save") { "SUPERVISOR" in it && ui.iconButtons().size == 2 }
            // An invalid token makes the next request fail with 401 while the loaded roles stay
            // shown.
            ProductApi.authToken = "expired"
            // Runs the button's semantics click action directly, without a pointer gesture.
            ui.iconButtons().last().config[SemanticsActions.OnClick].action!!.invoke()
            ui.await("the save's error") { "401 Unauthorized" in it }
        }
        Ui { PermissionsScreen {} }.use { ui ->
            ui.await("the load's error") { "401 Unauthorized" in it }
            // With the load failed only one icon button remains, so no Save is offered.
            assertEquals(1, ui.iconButtons().size)
        }
        // Restores a valid shared token for later tests; the trailing Unit keeps runBlocking's
        // result Unit, as a test function needs.
        loggedIn()
        Unit
    }

    @Test
    fun makesAndListsABackup() = runBlocking {
        val api = loggedIn()
        val local = mutableStateOf<List<BackupInfo>>(emptyList())
        val status = mutableStateOf<String?>(null)
        // coroutineScope returns only after every coroutine started in it ends, so status and
        // local are final when checked.
        coroutineScope {
            CreateLocalBackupAction(api, mutableStateOf(false), this, local, mutableStateOf(emptyList()), status).invoke()
        }
        assertEquals("Local backup created", status.value)
        assertTrue(local.value.isNotEmpty())
        // The first entry of the local list is the same as the first backup the server lists.
        assertEquals(api.getBackups().first(), local.value.first())
    }

    @Test
    fun clearingAChequeChangesItsStatus() = runBlocking {
        val api = loggedIn()
        val bank = api.insertBank(Bank(0, "Bank ${System.nanoTime()}"))
        val http = HttpClient { install(ContentNegotiation) { json() } }
        // The cheque is posted with a separate Ktor client that uses the shared token, and the
        // reply is decoded to learn the new cheque's id.
        val cheque: Cheque = http.post("http://127.0.0.1:8081/api/cheques") {
            bearerAuth(ProductApi.authToken!!)
            contentType(ContentType.Application.Json)
            setBody(Cheque(chequeNumber = "CH-${System.nanoTime()}", bankId = bank.id, amount = 75f, dueDate = System.currentTimeMillis()))
        }.body()
        val cheques = mutableStateOf<List<ChequeData>>(emptyList())
        coroutineScope {
            // As above, the scope waits for whatever the action starts before the cheque list is
            // read.
            ChequeSetClearedCoroutine(api, cheque.id, this, mutableStateOf(false), mutableStateOf(null), mutableStateOf(null), cheques)
        }
        // assertNotNull returns the found row, so its fields can be checked; bankName shows that
        // the list joins each cheque to its bank.
        val shown = assertNotNull(cheques.value.find { it.cheque.id == cheque.id })
        assertEquals(ChequeStatus.CLEARED, shown.cheque.status)
        assertEquals(bank.name, shown.bankName)
    }
}
