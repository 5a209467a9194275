/*
 * Maps a lazy-list index to the content type of that status item.
 */
package com.soldavel.mppos.ui

class StatusItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
