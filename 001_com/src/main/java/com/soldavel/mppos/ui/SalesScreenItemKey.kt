/*
 * Turns a per-item key function into an index-based key lookup for lazy lists.
 */
package com.soldavel.mppos.ui

internal class SalesScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
