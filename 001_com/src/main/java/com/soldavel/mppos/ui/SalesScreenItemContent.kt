/*
 * Renders one stock row of the sales list as a clickable Material list item. It takes the item at
 * the given index and builds its click handler from that item, the product, the cart state and the
 * IMEI-picker flag. Headline and supporting text come from the item, and the trailing slot uses a
 * shared lambda.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.StockItem

@Composable
internal fun LazyItemScope.SalesScreenItemContent(
    index: Int,
    items: List<StockItem>,
    product: ProductDefinition,
    cartItems: MutableState<List<CartItem>>,
    showImeiPicker: MutableState<Boolean>,
) {
    val item = items[index]
    // Keyed on the item only, so a change in product or state alone does not rebuild the handler.
    val onClick = remember(item) {
        SalesScreenItemClick(item, product, cartItems, showImeiPicker)
    }
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { SalesScreenItemHeadline(item) },
        supportingContent = { SalesScreenItemSupporting(item) },
        trailingContent = salesScreenTrailingLambda,
    )
}
