/*
 * Serializable payment record tying a subscriber and tenant to an amount, gateway transaction,
 * status and paid days.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Decoded input lacking currency gets "USD"; every other property is required.
 */
@Serializable
data class CloudPaymentRecord(
    val id: Int,
    val subscriberId: Int,
    val tenantId: String,
    val amount: Double,
    val currency: String = "USD",
    val paymentGateway: String,
    val transactionId: String,
    val status: String,
    val paidDays: Int,
    val createdAt: Long
)
