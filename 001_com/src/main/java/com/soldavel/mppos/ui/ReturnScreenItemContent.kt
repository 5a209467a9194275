/*
 * Renders one row of the return screen by taking the invoice item at this index, resolving its
 * display names and handing the card two callbacks. Both callbacks rewrite the shared
 * return-request list. They then report a refund total that is recomputed over the whole list
 * against the sale's unit prices.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.ReturnItemRequest
import com.soldavel.mppos.SaleData

/**
 * Composable for a single item in the return screen's lazy column.
 */
@Composable
internal fun LazyItemScope.ReturnScreenItemContent(
    index: Int,
    invoiceItems: List<InvoiceItem>,
    returnItems: SnapshotStateList<ReturnItemRequest>,
    saleData: SaleData,
    productsMap: Map<Int, String>,
    stockItemsMap: Map<Int, String>,
    onRefundChanged: (Double) -> Unit
) {
    // The index must be within invoiceItems or this throws.
    val item = invoiceItems[index]
    val existing = returnItems.find { it.invoiceItemId == item.id }
    // With no map entry, productId 7 shows as "Product #7".
    val productName = productsMap[item.productId] ?: "Product #${item.productId}"
    // Null when the stock item has no name entry.
    val stockItemName = stockItemsMap[item.stockItemId]
    val isSelected = existing != null

    val onQuantityChanged = remember(item, saleData) {
        { quantity: Int ->
            returnItems.removeAll { it.invoiceItemId == item.id }
            if (quantity > 0) {
                returnItems.add(
                    ReturnItemRequest(
                        invoiceItemId = item.id,
                        stockItemId = item.stockItemId,
                        quantity = quantity
                    )
                )
            }
            // Sums every selected item, not only this one: 3 units at 2.50 add 7.5, and requests
            // with no matching sale item add 0.
            val total = returnItems.sumOf { req ->
                val saleItem = saleData.items.find { it.id == req.invoiceItemId }
                (saleItem?.unitPrice?.toDouble() ?: 0.0) * req.quantity
            }
            onRefundChanged(total)
        }
    }

    // Removing is a quantity of 0, so the refund is recomputed without this item.
    val onRemove: (Int) -> Unit = remember(onQuantityChanged) {
        { _ ->
            onQuantityChanged(0)
        }
    }

    ReturnItemCard(
        item = item,
        productName = productName,
        stockItemName = stockItemName,
        isSelected = isSelected,
        onQuantityChanged = onQuantityChanged,
        onRemove = onRemove
    )
}
