/*
 * Gives every lazy-list item the same null content type.
 */
package com.soldavel.mppos.ui

internal object SalesScreenDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
