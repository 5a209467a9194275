package com.soldavel.mppos.ui

// Maps an item index to the key computed for the item at that position.
class ItemKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; lazy lists need unique keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
