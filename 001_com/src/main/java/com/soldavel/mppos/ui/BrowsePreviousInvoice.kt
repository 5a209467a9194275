/*
 * Moves invoice browsing back toward offset 0 by handing the caller's Compose state holders to
 * either loadInvoiceAt or resetSale. Neither callee returns a value, so any result reaches the
 * screen only through these shared MutableState and SnapshotStateList holders. The function must
 * suspend because of the loadInvoiceAt branch. The resetSale branch is an ordinary call.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact
import com.soldavel.mppos.network.ProductApi

// Steps the browsing offset one toward 0; at offset 0 the sale is reset instead.
internal suspend fun browsePreviousInvoice(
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
    // Any positive offset asks for the next lower one: offset 3 requests 2, and offset 1 requests
    // 0. Offset 0 and any negative value both take the reset branch.
    if (browsingOffset.intValue > 0) {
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
            browsingOffset.intValue - 1,
        )
    } else {
        // resetSale is not passed api, isLoading, browsingOffset, contacts or hasOlderInvoices, so
        // those holders are never handed to the reset call.
        resetSale(
            chequeItems,
            cartItems,
            selectedCustomer,
            customerSearchQuery,
            cashAmount,
            cardAmount,
            eleAmount,
            discount,
            isBrowsing,
            currentInvoiceId,
            currentInvoiceNumber,
            errorMessage,
            successMessage,
        )
    }
}
