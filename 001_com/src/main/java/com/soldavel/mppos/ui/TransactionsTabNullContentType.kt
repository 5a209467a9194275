/*
 * A singleton content-type function for list items that gives every item the same type.
 */
package com.soldavel.mppos.ui

// Default content type for the transactions list items: always null.
internal object TransactionsTabNullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item shares the same null type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
