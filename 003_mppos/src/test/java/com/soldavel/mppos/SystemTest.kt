/*
 * Exercises the server's system routes over HTTP through serverTest, sending a bearer token from
 * login on every protected call. Backups are checked end to end: a category added after a backup
 * must vanish once that backup is restored, whether by file name on the server or by uploading the
 * downloaded bytes. Other tests cover refusal of altered or foreign backup files, licence status
 * with a refused key, store info round trips, and which routes answer without a token. Update
 * staging uses a downloads folder in the working directory, which the update test removes again so
 * the empty-folder test still sees no update.
 */
package com.soldavel.mppos

import com.soldavel.mppos.database.BackupManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SystemTest {
    @Test
    fun backupIsMadeListedDownloadedAndRestoredFromTheServerAndFromAnUpload() = serverTest { client ->
        val token = client.login()
        val backup: BackupInfo = client.post("/api/system/backup") { bearerAuth(token) }.body()
        val listed: List<BackupInfo> = client.get("/api/system/backups") { bearerAuth(token) }.body()
        // The backup just made is expected first in the list, so the list runs newest first.
        assertEquals(backup.fileName, listed.first().fileName)
        val bytes: ByteArray = client.get("/api/system/backups/${backup.fileName}") { bearerAuth(token) }.body()
        // The download must be exactly the size the server reported.
        assertEquals(backup.sizeBytes, bytes.size.toLong())

        suspend fun categories() = client.get("/api/expenses/categories") { bearerAuth(token) }
            .body<List<ExpenseCategory>>().map { it.name }
        // Each call adds a category named with System.nanoTime(), checks that it is listed, and
        // returns its name.
        suspend fun addCategory() = "after-backup-${System.nanoTime()}".also { name ->
            client.post("/api/expenses/categories") {
                bearerAuth(token); contentType(ContentType.Application.Json); setBody(ExpenseCategory(0, name))
            }
            assertTrue(name in categories())
        }

        // This category is added after the backup, so restoring that backup must drop it.
        val lost = addCategory()
        assertEquals(HttpStatusCode.OK, client.post("/api/system/restore/${backup.fileName}") { bearerAuth(token) }.status)
        assertFalse(lost in categories())

        // This one is also absent from the backup, so its loss shows that the upload path restores
        // too.
        val lostToo = addCategory()
        assertEquals(HttpStatusCode.OK, client.upload(token, bytes).status)
        assertFalse(lostToo in categories())
    }

    @Test
    fun aTamperedOrForeignBackupIsRefusedAndTheDatabaseStaysOpen() = serverTest { client ->
        val token = client.login()
        val plain = File.createTempFile("plain", ".zip").apply { writeText("not a database") }
        val safe = File.createTempFile("tampered", ".safe")
        // Builds a genuine encrypted backup from the plain file, so only the one changed byte
        // differs from a valid upload.
        BackupManager.createSecureBackup(plain.path, safe.path)
        // A changed byte fails the GCM tag, as a file made under another key does.
        val tampered = safe.readBytes().also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertEquals(HttpStatusCode.BadRequest, client.upload(token, tampered).status)
        assertEquals(HttpStatusCode.BadRequest, client.upload(token, "not a backup file at all".toByteArray()).status)
        // After both refusals, the database still answers normally.
        assertEquals(HttpStatusCode.OK, client.get("/api/expenses/categories") { bearerAuth(token) }.status)
        safe.delete()
    }

    @Test
    fun aNewDatabaseIsNotActivatedAndAKeyIsRefused() = serverTest { client ->
        val token = client.login()
        val status: LicenseStatus = client.get("/api/system/license") { bearerAuth(token) }.body()
        assertFalse(status.isActivated)
        assertEquals(0, status.daysRemaining)
        assertTrue(status.machineId.isNotBlank())
        val answer = client.post("/api/system/activate") {
            bearerAuth(token); contentType(ContentType.Application.Json)
            setBody(ActivationRequest(status.machineId, "AAAA-BBBB-CCCC-DDDD"))
        }
        assertEquals("false", answer.bodyAsText().trim())
        // The refused key must leave the licence status exactly as it was.
        assertEquals(status, client.get("/api/system/license") { bearerAuth(token) }.body<LicenseStatus>())
    }

    @Test
    fun storeInfoIsSavedAndReadBack() = serverTest { client ->
        val token = client.login()
        val info = StoreInfo("Shop ${System.nanoTime()}", phone = "0599 000 000", email = "shop@example.com", notes = "Thank you")
        val saved = client.put("/api/system/store-info") {
            bearerAuth(token); contentType(ContentType.Application.Json); setBody(info)
        }
        assertEquals(HttpStatusCode.OK, saved.status)
        // Data class equality checks that every field came back unchanged.
        assertEquals(info, client.get("/api/system/store-info") { bearerAuth(token) }.body<StoreInfo>())
    }

    @Test
    fun statusAnswersWithoutAToken() = serverTest { client ->
        assertEquals(HttpStatusCode.OK, client.get("/api/system/status").status)
        // The backup list needs a token; without one the answer is 401.
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/system/backups").status)
    }

    @Test
    fun anEmptyDownloadsFolderOffersNoUpdate() = serverTest { client ->
        val token = client.login()
        val info: UpdateInfo = client.get("/api/system/check-update") { bearerAuth(token) }.body()
        assertFalse(info.hasUpdate)
        // The test pins the server's own version, and an update is offered only when it is newer
        // than this.
        assertEquals("1.0.4", info.currentVersion)
        assertFalse(client.post("/api/system/apply-update") { bearerAuth(token) }.body<ApplyUpdateResponse>().success)
    }

    @Test
    fun aNewerUpdateInDownloadsIsOfferedAndStaged() = serverTest { client ->
        val downloads = File("downloads").apply { mkdirs() }
        File(downloads, "mppos-server-1.0.5.jar").writeText("update")
        File(downloads, "update.json").writeText(
            """{"latestVersion":"1.0.5","versionCode":10,"downloadUrl":"/download/mppos-server-1.0.5.jar"}"""
        )
        try {
            val token = client.login()
            val info: UpdateInfo = client.get("/api/system/check-update") { bearerAuth(token) }.body()
            assertTrue(info.hasUpdate)
            assertEquals("1.0.5", info.latestVersion)
            assertTrue(client.post("/api/system/apply-update") { bearerAuth(token) }.body<ApplyUpdateResponse>().success)
            // Applying the update copies the jar into the update folder with its contents
            // unchanged.
            assertEquals("update", File("update/mppos-server-1.0.5.jar").readText())
        } finally {
            downloads.deleteRecursively()
            File("update").deleteRecursively()
        }
    }
}

/**
 * Sends the bytes as a multipart field named backup with the file name restore.safe; both backup
 * tests use it.
 */
private suspend fun HttpClient.upload(token: String, bytes: ByteArray) =
    submitFormWithBinaryData("/api/system/restore-upload", formData {
        append("backup", bytes, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"restore.safe\"") })
    }) { bearerAuth(token) }
