/*
 * Serializable response that requires success and message, while subscriber and token default to
 * null when absent.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class CloudAuthResponse(
    val success: Boolean,
    val message: String,
    val subscriber: CloudSubscriber? = null,
    val token: String? = null
)
