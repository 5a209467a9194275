/*
 * Server reply to applying an update; missing fields decode as failure with an empty message.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ApplyUpdateResponse(val success: Boolean = false, val message: String = "")
