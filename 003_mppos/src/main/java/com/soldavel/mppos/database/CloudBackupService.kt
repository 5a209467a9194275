/*
 * Sends store backup files to a remote HTTP backup store and lists or fetches them back. Each
 * public call first reads cloud credentials from StoreSettings, then posts a multipart form with
 * user and pass fields to a page under the base address through one shared CIO client. When no
 * credentials are stored, each call returns its failure value at once: false, an unsuccessful
 * response, or null.
 */
package com.soldavel.mppos.database

import com.soldavel.mppos.CloudBackupResponse
import com.soldavel.mppos.database.tables.StoreSettings
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.selectAll

object CloudBackupService {

    /**
     * Shared by every request; ignoreUnknownKeys lets the server's JSON carry fields that
     * CloudBackupResponse does not declare without failing decoding.
     */
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
    }

    /** The backup store's base address; -Dmppos.cloud.backup.url points the server at another (e.g. stubs/backup). */
    private val baseUrl get() = System.getProperty("mppos.cloud.backup.url", "https://pos.example/backup/")

    /**
     * Queries the database on every call, so settings changes apply to the next request.
     */
    private suspend fun getCredentials(): Pair<String, String>? = DatabaseFactory.dbQuery {
        StoreSettings.selectAll().mapNotNull { row ->
            val u = row[StoreSettings.cloudUser]
            val p = row[StoreSettings.cloudPass]
            // Rows missing either value are skipped; the first row with both set wins, and null
            // means no usable credentials.
            if (u != null && p != null) u to p else null
        }.firstOrNull()
    }

    suspend fun uploadToCloud(file: File): Boolean {
        val (user, pass) = getCredentials() ?: return false
        val url = "${baseUrl}uploadbackup.php"
        
        // The whole backup is loaded into memory before the request is built.
        val fileBytes = file.readBytes()
        
        val response = client.post(url) {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("user", user)
                        append("pass", pass)
                        // The file part is sent under backupfile, with the local file name in its
                        // Content-Disposition header.
                        append("backupfile", fileBytes, Headers.build {
                            append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                        })
                    }
                )
            )
        }
        
        // Only status 200 counts as success, so a 201 or 204 still returns false; network
        // exceptions are not caught here and reach the caller.
        return response.status == HttpStatusCode.OK
    }

    suspend fun listCloudBackups(): CloudBackupResponse {
        val (user, pass) = getCredentials() ?: return CloudBackupResponse(success = false, message = "Credentials missing")
        val url = "${baseUrl}getbuckups.php"
        
        return try {
            val response = client.post(url) {
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append("user", user)
                            append("pass", pass)
                        }
                    )
                )
            }
            response.body<CloudBackupResponse>()
        } catch (e: Exception) {
            CloudBackupResponse(success = false, message = e.message)
        }
    }

    suspend fun downloadFromCloud(id: Int): ByteArray? {
        val (user, pass) = getCredentials() ?: return null
        val url = "${baseUrl}file.php"
        
        val response = client.post(url) {
            setBody(
                MultiPartFormDataContent(
                    formData {
                        append("user", user)
                        append("pass", pass)
                        append("id", id.toString())
                    }
                )
            )
        }
        
        // Any status other than 200 yields null; otherwise the raw response body is returned as
        // bytes.
        return if (response.status == HttpStatusCode.OK) {
            response.body<ByteArray?>()
        } else {
            null
        }
    }
}
