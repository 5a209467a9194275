package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class Invoice(
    val id: Int = 0,
    val invoiceNumber: String = "",
    val dateTime: Long = 0L,
    val totalAmount: Float = 0f,
    val discount: Float = 0f,
    val finalAmount: Float = 0f,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val sellerId: Int = 0,
    val contactId: Int? = null,
    val customerName: String? = null
)
