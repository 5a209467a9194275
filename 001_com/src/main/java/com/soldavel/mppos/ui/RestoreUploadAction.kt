/*
 * Sends the given backup bytes to the server to restore from them, with isLoading true during
 * restoreBackupUpload and statusMessage set to a fixed text or the error's message.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi

/** Uploads a backup file's bytes and restores the system from it. */
internal class RestoreUploadAction(
    private val api: ProductApi,
    private val bytes: ByteArray,
    private val isLoading: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>
) {
    suspend fun invoke() {
        isLoading.value = true
        try {
            api.restoreBackupUpload(bytes)
            statusMessage.value = "System restored successfully"
        } catch (e: Throwable) {
            statusMessage.value = e.message
        }
        // Cleared on both paths because every Throwable is caught.
        isLoading.value = false
    }
}
