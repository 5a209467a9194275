/*
 * Turns an item-based key function into an index-based lookup over the items list.
 */
package com.soldavel.mppos.ui

private class TransactionsTabKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
