package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceItem(
    val id: Int = 0,
    val invoiceId: Int,
    val productId: Int,
    val stockItemId: Int? = null,
    val quantity: Int,
    val unitPrice: Float,
    val totalPrice: Float
)
