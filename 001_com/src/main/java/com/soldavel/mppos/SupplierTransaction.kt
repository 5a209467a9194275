package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * dateTime 0 means "now" to the server.
 */
@Serializable
data class SupplierTransaction(
    val id: Int = 0,
    val supplierId: Int,
    val amount: Float,
    val type: TransactionType = TransactionType.PAYMENT,
    val notes: String? = null,
    val dateTime: Long = 0L,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH
)
