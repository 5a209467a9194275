package com.soldavel.mppos.ui

// Maps an item index to the content type computed for the item at that position.
class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * p1 must index items; a null result means no content type.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
