/*
 * Asks the server to create a backup and reports progress and outcome through shared Compose
 * state; isLoading stays true across createBackup and refreshData, and statusMessage ends with a
 * success text or the error's message.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.BackupInfo
import com.soldavel.mppos.CloudBackupInfo
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

/** Creates a local backup on the server, then reloads the backup lists. */
internal class CreateLocalBackupAction(
    private val api: ProductApi,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val localBackups: MutableState<List<BackupInfo>>,
    private val cloudBackups: MutableState<List<CloudBackupInfo>>,
    private val statusMessage: MutableState<String?>
) {
    suspend fun invoke() {
        isLoading.value = true
        try {
            api.createBackup()
            refreshData(scope, api, isLoading, localBackups, cloudBackups, statusMessage)
            // Set only after refreshData returns, so it is the last status this method writes on
            // success.
            statusMessage.value = "Local backup created"
        } catch (e: Throwable) {
            statusMessage.value = e.message
        }
        isLoading.value = false
    }
}
