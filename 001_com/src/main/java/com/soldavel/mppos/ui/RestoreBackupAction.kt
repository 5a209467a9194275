/*
 * Restores the server from the local backup file named by fileName, raising isLoading during the
 * restoreBackup call and reporting a fixed text or the error's message.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi

/** Restores the system from a local backup file. */
internal class RestoreBackupAction(
    private val api: ProductApi,
    private val fileName: String,
    private val isLoading: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>
) {
    suspend fun invoke() {
        isLoading.value = true
        try {
            api.restoreBackup(fileName)
            statusMessage.value = "Restored successfully"
        } catch (e: Throwable) {
            statusMessage.value = e.message
        }
        // Reached on both paths, since every Throwable is caught.
        isLoading.value = false
    }
}
