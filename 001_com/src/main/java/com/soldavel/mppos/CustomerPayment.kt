package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Represents a payment received from a customer
 */
@Serializable
data class CustomerPayment(
    val id: Int = 0,
    val contactId: Int,
    val amount: Float,
    val notes: String? = null,
    val dateTime: Long = 0,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH
)
