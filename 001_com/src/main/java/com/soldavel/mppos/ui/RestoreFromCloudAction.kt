/*
 * Restores the server from the cloud backup whose id was supplied, holding isLoading true while
 * restoreFromCloud runs and then reporting success or the caught error's message.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi

/** Restores the system from the cloud backup with the given id. */
internal class RestoreFromCloudAction(
    private val api: ProductApi,
    private val id: Int,
    private val isLoading: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>
) {
    suspend fun invoke() {
        isLoading.value = true
        try {
            api.restoreFromCloud(id)
            statusMessage.value = "Restored from cloud successfully"
        } catch (e: Throwable) {
            // If the Throwable has no message, statusMessage becomes null.
            statusMessage.value = e.message
        }
        isLoading.value = false
    }
}
