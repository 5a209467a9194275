/*
 * Content-type function that returns null for every item, so no item gets its own type.
 */
package com.soldavel.mppos.ui

object CartSectionNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
