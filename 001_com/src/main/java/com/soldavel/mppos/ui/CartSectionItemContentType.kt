/*
 * Maps a lazy list index to the content type of the cart item at that index.
 */
package com.soldavel.mppos.ui

class CartSectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<CartItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
