/*
 * Loads the invoice at offset 0 by forwarding every state holder unchanged to loadInvoiceAt.
 * browsePreviousInvoice uses the same routine for its positive-offset steps.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact
import com.soldavel.mppos.network.ProductApi

/**
 * Takes the same eighteen parameters, in the same order, as browsePreviousInvoice, so one set of
 * state can be passed to both. It has no branch of its own.
 */
internal suspend fun loadFirstInvoice(
    api: ProductApi,
    chequeItems: SnapshotStateList<Cheque>,
    isLoading: MutableState<Boolean>,
    isBrowsing: MutableState<Boolean>,
    browsingOffset: MutableIntState,
    currentInvoiceId: MutableState<Int?>,
    currentInvoiceNumber: MutableState<String?>,
    contacts: MutableState<List<Contact>>,
    selectedCustomer: MutableState<Contact?>,
    customerSearchQuery: MutableState<String>,
    discount: MutableState<String>,
    cashAmount: MutableState<String>,
    cardAmount: MutableState<String>,
    eleAmount: MutableState<String>,
    cartItems: MutableState<List<CartItem>>,
    hasOlderInvoices: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
) {
    // The trailing 0 is the target offset and does not depend on browsingOffset. Calling this
    // while browsing at offset 5 therefore requests offset 0 directly instead of stepping down one
    // at a time.
    loadInvoiceAt(
        api,
        chequeItems,
        isLoading,
        isBrowsing,
        browsingOffset,
        currentInvoiceId,
        currentInvoiceNumber,
        contacts,
        selectedCustomer,
        customerSearchQuery,
        discount,
        cashAmount,
        cardAmount,
        eleAmount,
        cartItems,
        hasOlderInvoices,
        errorMessage,
        successMessage,
        0,
    )
}
