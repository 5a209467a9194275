/*
 * Maps a list index to its item's key through the supplied key function.
 */
package com.soldavel.mppos.ui

open class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) {
    operator fun invoke(index: Int): Any? = key(items[index])
}
