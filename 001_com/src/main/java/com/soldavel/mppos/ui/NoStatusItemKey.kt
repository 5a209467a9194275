/*
 * Key function for status items that returns null for every item.
 */
package com.soldavel.mppos.ui

object NoStatusItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
