/*
 * Turns a lazy list index into the key computed from the cart item there.
 */
package com.soldavel.mppos.ui

class CartSectionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<CartItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
