package com.soldavel.mppos.ui

// Maps an item index to the content type computed for the item at that position.
class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must be within items; a null result means no content type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
