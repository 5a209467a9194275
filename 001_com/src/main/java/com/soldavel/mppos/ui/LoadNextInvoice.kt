/*
 * Moves invoice browsing forward by one position: it reads the current browsing offset, adds one,
 * and hands that offset together with all of the sale's state holders to loadInvoiceAt, which does
 * the actual loading. This function only reads browsingOffset and does not write it.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact
import com.soldavel.mppos.network.ProductApi

internal suspend fun loadNextInvoice(
    browsingOffset: MutableIntState, api: ProductApi, chequeItems: SnapshotStateList<Cheque>, isLoading: MutableState<Boolean>,
    isBrowsing: MutableState<Boolean>, currentInvoiceId: MutableState<Int?>,
    currentInvoiceNumber: MutableState<String?>, contacts: MutableState<List<Contact>>,
    selectedCustomer: MutableState<Contact?>,
    customerSearchQuery: MutableState<String>,
    discount: MutableState<String>,
    cashAmount: MutableState<String>,
    cardAmount: MutableState<String>,
    eleAmount: MutableState<String>,
    cartItems: MutableState<List<CartItem>>,
    hasOlderInvoices: MutableState<Boolean>, errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
) {
    // The target is always the current offset plus one, so offset 0 requests 1 and offset 3
    // requests 4.
    val newOffset = browsingOffset.intValue + 1
    // The order of arguments here differs from this function's own parameter order: browsingOffset
    // is passed after isBrowsing, and newOffset comes last.
    loadInvoiceAt(api, chequeItems, isLoading, isBrowsing, browsingOffset,
        currentInvoiceId, currentInvoiceNumber, contacts, selectedCustomer,
        customerSearchQuery, discount, cashAmount, cardAmount, eleAmount,
        cartItems, hasOlderInvoices, errorMessage, successMessage, newOffset)
}
