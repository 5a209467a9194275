/*
 * Picks, from the current browsing offset held in shared Compose state, whether to fetch the
 * purchase one step nearer offset 0 or to clear the screen. Both paths pass the caller's state
 * holders straight on to another suspend function, so every UI update lands in those shared
 * MutableState and SnapshotStateList objects rather than in a return value. Being a suspend
 * function, it has to be called from a coroutine.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ImeiGroup
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.network.ProductApi

// Steps one purchase towards offset 0; at offset 0 the screen is reset instead.
internal suspend fun browseOlderOrReset(
    batchItems: SnapshotStateList<PendingBatchItem>,
    chequeItems: SnapshotStateList<Cheque>,
    api: ProductApi,
    isBrowsing: MutableState<Boolean>,
    selectedContact: MutableState<Contact?>,
    amountPaid: MutableState<String>,
    isLoading: MutableState<Boolean>,
    browsingOffset: MutableState<Int>,
    currentBrowsedPurchaseNumber: MutableState<String?>,
    contacts: MutableState<List<Contact>>,
    hasOlder: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    serialNumbers: SnapshotStateList<ImeiGroup>,
    contactSearchQuery: MutableState<String>,
    paymentMethod: MutableState<PaymentMethod>,
    selectedProduct: MutableState<ProductDefinition?>,
    quantity: MutableState<String>,
    unitCostPrice: MutableState<String>,
    totalCostPrice: MutableState<String>,
    sellingPrice: MutableState<String>
) {
    // Any value of 0 or below, including a negative offset, falls through to the reset branch;
    // only a positive offset leads to a load.
    if (browsingOffset.value > 0) {
        // For example, offset 3 gives 2 and offset 1 gives 0. The state itself is not decremented
        // here; newOffset is passed on only as the offset argument.
        val newOffset = browsingOffset.value - 1
        loadPurchaseAt(
            batchItems = batchItems,
            chequeItems = chequeItems,
            api = api,
            isBrowsing = isBrowsing,
            selectedContact = selectedContact,
            amountPaid = amountPaid,
            isLoading = isLoading,
            browsingOffset = browsingOffset,
            currentBrowsedPurchaseNumber = currentBrowsedPurchaseNumber,
            contacts = contacts,
            hasOlder = hasOlder,
            errorMessage = errorMessage,
            serialNumbers = serialNumbers,
            contactSearchQuery = contactSearchQuery,
            paymentMethod = paymentMethod,
            selectedProduct = selectedProduct,
            quantity = quantity,
            unitCostPrice = unitCostPrice,
            totalCostPrice = totalCostPrice,
            sellingPrice = sellingPrice,
            offset = newOffset
        )
    } else {
        // The reset is not handed api, isLoading, browsingOffset or contacts, so this branch makes
        // no call on the api and does not pass those four holders on.
        resetScreen(
            batchItems = batchItems,
            chequeItems = chequeItems,
            serialNumbers = serialNumbers,
            isBrowsing = isBrowsing,
            currentBrowsedPurchaseNumber = currentBrowsedPurchaseNumber,
            errorMessage = errorMessage,
            hasOlder = hasOlder,
            selectedContact = selectedContact,
            contactSearchQuery = contactSearchQuery,
            amountPaid = amountPaid,
            paymentMethod = paymentMethod,
            selectedProduct = selectedProduct,
            quantity = quantity,
            unitCostPrice = unitCostPrice,
            totalCostPrice = totalCostPrice,
            sellingPrice = sellingPrice
        )
    }
}
