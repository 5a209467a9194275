/*
 * Sends every pending batch line and cheque to the API as one stock request. On success it resets
 * the screen state and notifies the caller; on failure it puts the exception message into
 * errorMessage. The loading flag is cleared whatever the outcome, so callers are expected to set
 * it before calling.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.BatchStockRequest
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ImeiGroup
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.network.ProductApi

suspend fun addBatchStockAndReset(
    batchItems: SnapshotStateList<PendingBatchItem>,
    chequeItems: SnapshotStateList<Cheque>,
    api: ProductApi,
    onItemAdded: () -> Unit,
    selectedContact: MutableState<Contact?>,
    amountPaid: MutableState<String>,
    paymentMethod: MutableState<PaymentMethod>,
    serialNumbers: SnapshotStateList<ImeiGroup>,
    isBrowsing: MutableState<Boolean>,
    currentBrowsedPurchaseNumber: MutableState<String?>,
    errorMessage: MutableState<String?>,
    hasOlder: MutableState<Boolean>,
    contactSearchQuery: MutableState<String>,
    selectedProduct: MutableState<ProductDefinition?>,
    quantity: MutableState<String>,
    unitCostPrice: MutableState<String>,
    totalCostPrice: MutableState<String>,
    sellingPrice: MutableState<String>,
    isLoading: MutableState<Boolean>,
) {
    try {
        // Flattens each pending batch into its items and stamps each item with the selected
        // contact's id, so supplierId is null when no contact is chosen.
        val allItems = batchItems.flatMap { it.items.map { item -> item.copy(supplierId = selectedContact.value?.id) } }
        // Blank or unparsable text such as "12,5" gives 0f instead of throwing.
        val paid = amountPaid.value.toFloatOrNull() ?: 0f
        val contact = selectedContact.value?.name

        // Notes read "Batch from <name>" with a contact, else "Batch"; every cheque is forced to
        // OUTGOING and tied to the same contact id.
        val request = BatchStockRequest(
            items = allItems,
            amountPaid = paid,
            notes = contact?.let { "Batch from $it" } ?: "Batch",
            cheques = chequeItems.map { it.copy(type = ChequeType.OUTGOING, contactId = selectedContact.value?.id) },
            paymentMethod = paymentMethod.value
        )
        api.addStockItemsBatch(request)
        // Reset and callback run only after the API call returns without throwing, so a failed
        // submit leaves the user's entries in place.
        resetScreen(batchItems, chequeItems, serialNumbers, isBrowsing, currentBrowsedPurchaseNumber, errorMessage, hasOlder, selectedContact, contactSearchQuery, amountPaid, paymentMethod, selectedProduct, quantity, unitCostPrice, totalCostPrice, sellingPrice, true)
        onItemAdded()
    } catch (e: Throwable) {
        errorMessage.value = e.message
    } finally {
        // Runs on both success and failure, so isLoading is never left true by this function.
        isLoading.value = false
    }
}
