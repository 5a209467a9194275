/*
 * Copies the named local backup to the cloud through syncToCloud, then passes the shared list and
 * status states to refreshData; isLoading stays true across both calls and statusMessage ends with
 * a success text or the error's message.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.BackupInfo
import com.soldavel.mppos.CloudBackupInfo
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

/** Pushes a local backup to the cloud, then reloads the backup lists. */
internal class SyncToCloudAction(
    private val api: ProductApi,
    private val fileName: String,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val localBackups: MutableState<List<BackupInfo>>,
    private val cloudBackups: MutableState<List<CloudBackupInfo>>,
    private val statusMessage: MutableState<String?>
) {
    suspend fun invoke() {
        isLoading.value = true
        try {
            api.syncToCloud(fileName)
            // Skipped if syncToCloud throws, so the lists are reloaded only after a successful
            // sync.
            refreshData(scope, api, isLoading, localBackups, cloudBackups, statusMessage)
            statusMessage.value = "Synced to private cloud"
        } catch (e: Throwable) {
            statusMessage.value = e.message
        }
        isLoading.value = false
    }
}
