/*
 * Supplies a key function that yields null for every item.
 */
package com.soldavel.mppos.ui

private object GridDefaultItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
