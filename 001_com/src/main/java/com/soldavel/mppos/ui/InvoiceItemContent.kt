/*
 * Renders one row of a lazy list of invoices: the row index picks an Invoice, and its id,
 * date-time and final amount are shown in a clickable list item followed by a faint divider. The
 * shared return, sale, refund and lookup-map state holders are not read here; each tap passes them
 * on to invoiceItemClick, which decides what happens to them.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.ReturnItemRequest
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

internal class InvoiceItemContent(
    private val items: List<Invoice>,
    private val scope: CoroutineScope,
    private val api: ProductApi,
    private val returnItems: SnapshotStateList<ReturnItemRequest>,
    private val saleData: MutableState<SaleData?>,
    private val refundAmount: MutableState<String>,
    private val productsMap: MutableState<Map<Int, String>>,
    private val stockItemsMap: MutableState<Map<Int, String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, itemIndex: Int) {
        // itemIndex must lie within items, so the item count given to the lazy list has to match
        // items.size, or this lookup throws.
        val inv = items[itemIndex]
        // The click handler is rebuilt only when the scope, api or invoice change
        val onClick = remember(scope, api, inv) {
            {
                // The state holders are captured here without being remember keys, so if one
                // holder object is replaced, this lambda keeps the old one until scope, api or inv
                // changes.
                invoiceItemClick(
                    scope, api, inv, returnItems, saleData, refundAmount,
                    productsMap, stockItemsMap
                )
            }
        }
        ListItem(
            headlineContent = { Text("#${inv.id}") },
            modifier = Modifier.clickable(onClick = onClick),
            supportingContent = { Text(inv.dateTime.toString()) },
            trailingContent = { Text(inv.finalAmount.toString()) },
        )
        // An alpha of 0.1 draws the divider at ten percent opacity.
        HorizontalDivider(modifier = Modifier.alpha(0.1f))
    }
}
