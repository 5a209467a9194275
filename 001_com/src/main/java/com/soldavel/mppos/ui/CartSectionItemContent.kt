/*
 * Per-index item content for a lazy list of cart rows: the index picks the cart item, its
 * available stock is looked up by product id, and the row's callbacks are bound to that item.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CartSectionItemContent(
    private val items: List<CartItem>,
    private val allowNegativeStock: Boolean,
    private val productAvailableStock: Map<Int, Int>,
    private val onRemove: (CartItem) -> Unit,
    private val onIncrement: (CartItem) -> Unit,
    private val onDecrement: (CartItem) -> Unit,
    private val onEdit: (CartItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A product id missing from the map gives a null stock, and each callback is wrapped so
        // the row's argument-free actions still report this item.
        CartItemRow(
            item = item,
            allowNegativeStock = allowNegativeStock,
            availableStock = productAvailableStock[item.product.id],
            onRemove = { onRemove(item) },
            onIncrement = { onIncrement(item) },
            onDecrement = { onDecrement(item) },
            onEdit = { onEdit(item) }
        )
    }
}
