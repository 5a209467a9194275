/*
 * Keeps one shared, mutable purchase draft for the whole process; null means none is held.
 */
package com.soldavel.mppos.ui

object PurchaseDraftManager {
    var draft: PurchaseDraft? = null
}
