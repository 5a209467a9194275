/*
 * Cloud backup list reply; data decodes as an empty list when the server omits it.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class CloudBackupResponse(val success: Boolean, val message: String? = null, val data: List<CloudBackupInfo> = emptyList())
