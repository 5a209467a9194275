/*
 * Index-based key lookup that applies key to the item at itemIndex.
 */
package com.soldavel.mppos.ui

private class RecentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int): Any =
        key(items[itemIndex])
}
