/*
 * Adapts an item-based contentType function into an index-based lookup over the items list.
 */
package com.soldavel.mppos.ui

internal class TransactionsTabContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
