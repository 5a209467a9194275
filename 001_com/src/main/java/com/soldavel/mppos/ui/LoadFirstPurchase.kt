/*
 * Starts browsing at the first position by passing every state holder unchanged to loadPurchaseAt
 * with the offset fixed at 0. It takes the same parameter list as browseOlderOrReset, so callers
 * can give one set of state objects to both, and that function steps back towards this same offset
 * 0.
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

internal suspend fun loadFirstPurchase(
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
    // From offset 1, browseOlderOrReset makes exactly this loadPurchaseAt call, so stepping back
    // from there and calling this give the same request. Nothing is returned, so any result or
    // error reaches the screen only through the passed-in state.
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
        offset = 0
    )
}
