/*
 * Groups one product definition with its list of stock items and a single total cost.
 */
package com.soldavel.mppos.ui

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.StockItem

data class PendingBatchItem(
    val product: ProductDefinition,
    val items: List<StockItem>,
    val totalCost: Float
)
