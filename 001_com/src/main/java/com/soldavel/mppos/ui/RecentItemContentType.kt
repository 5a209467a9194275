/*
 * Index-based content-type lookup over an untyped item list, delegating to
 * contentType(items[itemIndex]).
 */
package com.soldavel.mppos.ui

private class RecentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? =
        contentType(items[itemIndex])
}
