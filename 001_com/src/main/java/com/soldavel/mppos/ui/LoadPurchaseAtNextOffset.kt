/*
 * Moves purchase browsing one step further by computing the next offset and handing it, with all
 * the screen state, to loadPurchaseAt. The function only adds one to the offset, so how that
 * offset selects a purchase is decided by loadPurchaseAt.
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

suspend fun loadPurchaseAtNextOffset(
    browsingOffset: MutableState<Int>,
    batchItems: SnapshotStateList<PendingBatchItem>,
    chequeItems: SnapshotStateList<Cheque>,
    api: ProductApi,
    isBrowsing: MutableState<Boolean>,
    selectedContact: MutableState<Contact?>,
    amountPaid: MutableState<String>,
    isLoading: MutableState<Boolean>,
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
    sellingPrice: MutableState<String>,
) {
    // Reads the current offset without writing it back; browsingOffset itself is passed on too, so
    // updating it happens there, if anywhere. Example: at offset 2 this requests offset 3.
    val nextOffset = browsingOffset.value + 1
    // Arguments are positional, so their order must match loadPurchaseAt's parameters;
    // browsingOffset sits after isLoading here, unlike this function's own parameter order, and
    // nextOffset comes last.
    loadPurchaseAt(
        batchItems,
        chequeItems,
        api,
        isBrowsing,
        selectedContact,
        amountPaid,
        isLoading,
        browsingOffset,
        currentBrowsedPurchaseNumber,
        contacts,
        hasOlder,
        errorMessage,
        serialNumbers,
        contactSearchQuery,
        paymentMethod,
        selectedProduct,
        quantity,
        unitCostPrice,
        totalCostPrice,
        sellingPrice,
        nextOffset,
    )
}
