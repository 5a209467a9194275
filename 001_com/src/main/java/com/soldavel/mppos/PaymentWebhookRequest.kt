/*
 * Serializable payment webhook payload where only user, transaction id and amount are required;
 * other fields fall back to defaults.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class PaymentWebhookRequest(
    val usernameOrEmail: String,
    val transactionId: String,
    val amount: Double,
    val currency: String = "USD",
    val paymentGateway: String = "WEBHOOK",
    val addDays: Int = 30,
    val secretKey: String? = null
)
