package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact

/**
 * Only builds a callback; nothing is cleared until the returned lambda is invoked, and each
 * invocation runs resetSale again.
 */
private fun resetSaleAction(
    chequeItems: SnapshotStateList<Cheque>,
    cartItems: MutableState<List<CartItem>>,
    selectedCustomer: MutableState<Contact?>,
    customerSearchQuery: MutableState<String>,
    cashAmount: MutableState<String>,
    cardAmount: MutableState<String>,
    eleAmount: MutableState<String>,
    discount: MutableState<String>,
    isBrowsing: MutableState<Boolean>,
    currentInvoiceId: MutableState<Int?>,
    currentInvoiceNumber: MutableState<String>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>
): () -> Unit = {
    resetSale(chequeItems, cartItems, selectedCustomer, customerSearchQuery, cashAmount, cardAmount, eleAmount, discount, isBrowsing, currentInvoiceId, currentInvoiceNumber, errorMessage, successMessage)
}
