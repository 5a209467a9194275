/*
 * Holds one cart line and builds an invoice item from it for a given invoice, with the line total
 * computed from quantity and unit price.
 */
package com.soldavel.mppos.ui

import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.ProductDefinition

data class CartItem(
    val product: ProductDefinition,
    val quantity: Int,
    val price: Float,
    val serialNumber: String? = null,
    val serialNumber2: String? = null,
    val stockItemId: Int? = null // Link to specific stock item
) {
    /**
     * Example: quantity 3 at price 2.5 gives totalPrice 7.5. The item id is set to 0.
     */
    fun toInvoiceItem(invoiceId: Int): InvoiceItem {
        return InvoiceItem(
            id = 0,
            invoiceId = invoiceId,
            productId = product.id,
            stockItemId = stockItemId,
            quantity = quantity,
            unitPrice = price,
            totalPrice = quantity * price
        )
    }
}
