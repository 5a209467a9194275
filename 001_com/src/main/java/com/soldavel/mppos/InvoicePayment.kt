package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * One part of a split payment.
 */
@Serializable
data class InvoicePayment(
    val id: Int = 0,
    val invoiceId: Int = 0,
    val amount: Float,
    val method: PaymentMethod
)
