package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * One device bought from a supplier and sold at once; customerId null means a walk-in customer.
 */
@Serializable
data class QuickSaleRequest(
    val productId: Int,
    val imei1: String,
    val imei2: String? = null,
    val supplierId: Int,
    val costPrice: Float,
    val customerId: Int? = null,
    val customerName: String? = null,
    val sellingPrice: Float,
    val amountReceived: Float,
    val paymentMethod: PaymentMethod
)
