/*
 * Maps a lazy-list index to the key computed for that status item.
 */
package com.soldavel.mppos.ui

class StatusItemKeys(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
