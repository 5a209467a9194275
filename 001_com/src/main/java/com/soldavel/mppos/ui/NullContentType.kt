/*
 * Content-type function that ignores its item and always returns null.
 */
package com.soldavel.mppos.ui

open class NullContentType {

    operator fun invoke(item: Any?): Void? = null
}
