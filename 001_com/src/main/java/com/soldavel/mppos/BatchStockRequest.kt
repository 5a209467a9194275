package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * A purchase batch: the items (their supplierId names the supplier), what was paid now and the
 * outgoing cheques.
 */
@Serializable
data class BatchStockRequest(
    val items: List<StockItem>,
    val amountPaid: Float = 0f,
    val cheques: List<Cheque> = emptyList(),
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val notes: String? = null
)
