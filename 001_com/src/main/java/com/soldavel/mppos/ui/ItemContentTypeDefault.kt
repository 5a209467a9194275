package com.soldavel.mppos.ui

// Default content type for list items: every item has no content type.
object ItemContentTypeDefault : (Any?) -> Any? {
    /**
     * Returning null puts all items in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
