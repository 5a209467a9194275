/*
 * Local backup file entry, with its size in bytes and a numeric creation time.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class BackupInfo(val fileName: String, val sizeBytes: Long = 0L, val createdAt: Long)
