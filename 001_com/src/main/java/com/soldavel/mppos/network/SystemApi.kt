/*
 * Wraps the server's system endpoints for backups, restores, cloud sync and updates in suspend
 * calls over one Ktor client. Each URL is built from NetworkConfig.baseUrl at call time, so a
 * changed base URL applies to the next request. Bearer tokens come from ProductApi.authToken, and
 * no token is loaded while it is null. Action calls report success as a 2xx status, while data
 * calls decode the JSON body and ignore unknown keys.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.ApplyUpdateResponse
import com.soldavel.mppos.BackupInfo
import com.soldavel.mppos.UpdateInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.Headers
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class SystemApi {
    private val client = HttpClient {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; prettyPrint = true; isLenient = true }) }
        install(Auth) { bearer { loadTokens { ProductApi.authToken?.let { BearerTokens(it, "") } } } }
    }
    private fun getBaseUrl(): String = NetworkConfig.baseUrl

    /**
     * A non-2xx reply, such as 500, yields false rather than throwing.
     */
    suspend fun createBackup(): Boolean = client.post("${getBaseUrl()}/system/backup").status.value in 200..299
    suspend fun getBackups(): List<BackupInfo> = client.get("${getBaseUrl()}/system/backups").body()
    suspend fun downloadBackup(fileName: String): ByteArray = client.get("${getBaseUrl()}/system/backups/$fileName").body()
    suspend fun restoreBackup(fileBytes: ByteArray): Boolean {
        // The bytes go in a multipart part named "backup" with a fixed filename, whatever file
        // they came from.
        val response = client.submitFormWithBinaryData(url = "${getBaseUrl()}/system/restore-upload", formData = formData { append("backup", fileBytes, Headers.build { append("Content-Disposition", "filename=\"restore.safe\"") }) })
        return response.status.value in 200..299
    }
    suspend fun syncToCloud(fileName: String): Boolean = client.post("${getBaseUrl()}/system/sync-cloud/$fileName").status.value in 200..299
    suspend fun restoreFromServer(fileName: String): Boolean = client.post("${getBaseUrl()}/system/restore/$fileName").status.value in 200..299

    /**
     * Decoding expects the body to match UpdateInfo.
     */
    suspend fun checkUpdate(): UpdateInfo = client.get("${getBaseUrl()}/system/check-update").body()
    suspend fun applyUpdate(): ApplyUpdateResponse = client.post("${getBaseUrl()}/system/apply-update").body()
}
