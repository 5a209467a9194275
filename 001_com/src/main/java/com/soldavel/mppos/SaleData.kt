package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * An invoice with its items, the incoming cheques and the split payments that pay it.
 */
@Serializable
data class SaleData(
    val invoice: Invoice,
    val items: List<InvoiceItem>,
    val cheques: List<Cheque> = emptyList(),
    val payments: List<InvoicePayment> = emptyList()
)
