package com.soldavel.mppos.ui

import com.soldavel.mppos.CloudBackupInfo

/** Click handler that passes the cloud backup's id to the restore callback. */
internal class CloudBackupRestoreClick(
    private val onRestore: (Int) -> Unit,
    private val backup: CloudBackupInfo
) {
    fun invoke() {
        // Only the id reaches the callback, not the whole backup.
        onRestore(backup.id)
    }
}
