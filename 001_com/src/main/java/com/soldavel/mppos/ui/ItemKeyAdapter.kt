package com.soldavel.mppos.ui

// Maps an item index to the key computed for the item at that position.
class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if p1 is outside items; lazy lists need unique keys.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
