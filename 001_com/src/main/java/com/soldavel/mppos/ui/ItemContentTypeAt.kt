/*
 * Maps a list index to its item's content type through the supplied function.
 */
package com.soldavel.mppos.ui

open class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) {
    operator fun invoke(index: Int) = contentType(items[index])
}
