/*
 * Turns a per-invoice content-type function into an index-based one by looking up
 * items[itemIndex].
 */
package com.soldavel.mppos.ui

import com.soldavel.mppos.Invoice

private class InvoiceItemContentType(
    private val contentType: (Invoice) -> Any?,
    private val items: List<Invoice>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? =
        contentType(items[itemIndex])
}
