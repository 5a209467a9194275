/*
 * Tests the two features that reach hosts outside the shop: private cloud backups, and the cloud
 * sign-up and login service. backupStoreTest starts a local backup store and points the server at
 * it through a system property before serverTest runs. cloudServiceTest starts a local cloud
 * service and points NetworkConfig at it. Both helpers undo their setting and stop the host they
 * started in finally, so a failed test leaves no host running and no changed setting behind. The
 * port helper reads the port actually bound, because each host asks for port 0.
 */
package com.soldavel.mppos

import androidx.compose.runtime.mutableStateOf
import com.russhwolf.settings.Settings
import com.soldavel.mppos.network.ExpenseApi
import com.soldavel.mppos.network.NetworkConfig
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.network.ServerMode
import com.soldavel.mppos.stubs.cloudBackupStore
import com.soldavel.mppos.stubs.cloudService
import com.soldavel.mppos.ui.CreateLocalBackupAction
import com.soldavel.mppos.ui.RestoreFromCloudAction
import com.soldavel.mppos.ui.SyncToCloudAction
import com.soldavel.mppos.ui.performLogin
import com.soldavel.mppos.ui.registerCloudAction
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.engine.EmbeddedServer
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/** The two jobs that talk to outside hosts, each against its stand-in from stubs/ on loopback. */
class OutsideHostsTest {
    @Test
    fun aBackupSyncedToTheCloudStoreIsListedAndRestoresTheDatabase() = backupStoreTest { _, _ ->
        // The Backup screen's own pieces, through the client's API, against the live server.
        LiveServer.start()
        val api = ProductApi()
        api.login(LoginRequest("admin", "123"))
        // The cloud account written into the store info matches the shop / secret account the
        // backup store was started with.
        api.updateStoreInfo(api.getStoreInfo().copy(cloudUser = "shop", cloudPass = "secret"))
        val local = mutableStateOf<List<BackupInfo>>(emptyList())
        val cloud = mutableStateOf<List<CloudBackupInfo>>(emptyList())
        val status = mutableStateOf<String?>(null)
        // Each action runs inside coroutineScope, which returns only when the work started in it
        // has ended, so status is final when read.
        coroutineScope { CreateLocalBackupAction(api, mutableStateOf(false), this, local, cloud, status).invoke() }
        val backup = local.value.first()
        coroutineScope { SyncToCloudAction(api, backup.fileName, mutableStateOf(false), this, local, cloud, status).invoke() }
        assertEquals("Synced to private cloud", status.value)
        val stored = cloud.value.single { it.fileName == backup.fileName }
        // The store reports the same byte size as the local backup, so the whole file arrived.
        assertEquals(backup.sizeBytes, stored.size)

        val expenses = ExpenseApi()
        // A category added after the backup must be gone once the cloud copy is restored, which
        // shows the restore replaced the database contents.
        val lost = "after-cloud-backup-${System.nanoTime()}"
        expenses.addCategory(ExpenseCategory(0, lost))
        assertTrue(lost in expenses.getCategories().map { it.name })
        RestoreFromCloudAction(api, stored.id, mutableStateOf(false), status).invoke()
        assertEquals("Restored from cloud successfully", status.value)
        assertFalse(lost in expenses.getCategories().map { it.name })
    }

    @Test
    fun wrongCloudCredentialsShowTheStoresRefusal() = backupStoreTest { client, token ->
        client.saveCloudAccount(token, "shop", "wrong")
        val cloud: CloudBackupResponse = client.get("/api/system/cloud-backups") { bearerAuth(token) }.body()
        assertFalse(cloud.success)
        // The store's refusal text reaches the client exactly, inside a response whose success
        // flag is false.
        assertEquals("Wrong user or password", cloud.message)
        // A restore request under the same wrong account answers 404.
        assertEquals(HttpStatusCode.NotFound, client.post("/api/system/restore-cloud/1") { bearerAuth(token) }.status)
    }

    @Test
    fun cloudSignUpShowsTheServicesAnswerOfAnUnpaidSubscription() = cloudServiceTest {
        val success = mutableStateOf("")
        val error = mutableStateOf("")
        val loading = mutableStateOf(true)
        // The email keeps its surrounding spaces, and loading starts true so that its reset to
        // false is seen afterwards.
        registerCloudAction(
            ProductApi(), "Connection error: %s", mutableStateOf("Corner Phones"), mutableStateOf("corner"),
            mutableStateOf(""), mutableStateOf(" corner@example.com "), mutableStateOf("pw"), loading, success, error
        )
        // The service's subscription status name is carried into the success text.
        assertEquals("Sign-up received for Corner Phones: the subscription awaits payment (PENDING_PAYMENT)", success.value)
        assertEquals("", error.value)
        assertFalse(loading.value)
    }

    @Test
    fun aCloudLoginForAnUnknownStoreSaysTheStoreIsNotFound() = cloudServiceTest {
        // Cloud mode with a fresh tenant id that the service has not seen before.
        NetworkConfig.serverMode = ServerMode.CLOUD
        NetworkConfig.tenantId = "nostore${System.nanoTime()}"
        val error = mutableStateOf("")
        // The success callback fails the test if it ever runs.
        performLogin(
            ProductApi(), "owner", Settings(), { fail("logged in to an unknown store") }, "Connection error",
            mutableStateOf("pw"), mutableStateOf(false), error, mutableStateOf(true)
        )
        // The error must equal the Arabic message exactly, letter for letter.
        assertEquals("المحل غير موجود، يرجى التأكد من رمز المحل في الإعدادات أو طلب اشتراك جديد.", error.value)
    }
}

/**
 * Returns the port actually bound by the first connector, which is needed because the hosts start
 * on port 0 and the system picks the real one.
 */
private suspend fun EmbeddedServer<*, *>.port() = engine.resolvedConnectors().first().port

/** The server pointed at the backup store's stand-in, which knows the account shop / secret. */
private fun backupStoreTest(block: suspend (HttpClient, String) -> Unit) {
    // The store starts on port 0, with a fresh temporary folder for the files it stores and
    // exactly one known account.
    val store = cloudBackupStore(0, createTempDirectory("cloud-store").toFile(), mapOf("shop" to "secret")).start()
    try {
        // runBlocking is needed because port suspends and this helper does not, and the address is
        // set before serverTest starts the server.
        System.setProperty("mppos.cloud.backup.url", "http://127.0.0.1:${runBlocking { store.port() }}/")
        // The block receives the client together with the token that client.login returns.
        serverTest { client -> block(client, client.login()) }
    } finally {
        // The property is cleared even when the block fails, so later servers do not point at a
        // stopped store.
        System.clearProperty("mppos.cloud.backup.url")
        store.stop()
    }
}

private suspend fun HttpClient.saveCloudAccount(token: String, user: String, pass: String) {
    val info: StoreInfo = get("/api/system/store-info") { bearerAuth(token) }.body()
    // The whole store info is read and sent back with only the cloud account changed, so its other
    // fields keep their values.
    put("/api/system/store-info") {
        bearerAuth(token); contentType(ContentType.Application.Json); setBody(info.copy(cloudUser = user, cloudPass = pass))
    }
}

/** The client pointed at the cloud service's stand-in; its settings are put back afterwards. */
private fun cloudServiceTest(block: suspend () -> Unit) {
    val service = cloudService(0).start()
    // These global settings are saved first because the tests change them, and finally puts all
    // three back.
    val address = NetworkConfig.cloudAddress
    val mode = NetworkConfig.serverMode
    val tenant = NetworkConfig.tenantId
    try {
        runBlocking {
            // The address is set inside runBlocking because port suspends.
            NetworkConfig.cloudAddress = "http://127.0.0.1:${service.port()}"
            block()
        }
    } finally {
        NetworkConfig.cloudAddress = address
        NetworkConfig.serverMode = mode
        NetworkConfig.tenantId = tenant
        service.stop()
    }
}
