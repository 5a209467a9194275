package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * A device's life: where it came from, who bought it, its warranty state and replacements.
 */
@Serializable
data class DeviceHistory(
    val item: StockItem,
    val productDef: ProductDefinition,
    val supplier: Contact? = null,
    val saleInvoice: Invoice? = null,
    val customer: Contact? = null,
    val historyStatus: String,
    val replacedFrom: StockItem? = null,
    val replacedTo: StockItem? = null
)
