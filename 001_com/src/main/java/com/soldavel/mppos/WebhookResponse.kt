package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Response returned by the webhook.
 */
@Serializable
data class WebhookResponse(
    val success: Boolean,
    val message: String,
    val tenantId: String,
    val newDurationDays: Int
)
