/*
 * A return against one invoice: which lines go back, and the amount refunded and how.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ReturnInvoiceRequest(
    val invoiceId: Int,
    val items: List<ReturnItemRequest>,
    val refundAmount: Float,
    val refundMethod: PaymentMethod,
    val notes: String? = null
)
