/*
 * Cloud backup list entry; only id is required, and the rest default to empty or zero.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class CloudBackupInfo(val id: Int, val fileName: String = "", val createdAt: String = "", val size: Long = 0)
