/*
 * Turns a per-item content-type function into an index-based one for lazy lists.
 */
package com.soldavel.mppos.ui

internal class SalesScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
