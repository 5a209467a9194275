/*
 * Turns a per-invoice key function into an index-based key lookup over items.
 */
package com.soldavel.mppos.ui

import com.soldavel.mppos.Invoice

private class InvoiceItemKey(
    private val key: (Invoice) -> Any,
    private val items: List<Invoice>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any =
        key(items[itemIndex])
}
