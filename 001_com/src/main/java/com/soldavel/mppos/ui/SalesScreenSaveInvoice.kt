/*
 * Saves the current sale to the server and then clears the sale state. It updates the invoice
 * being browsed or creates a new one. On success the resulting id and invoice number are kept as
 * the last invoice. Any thrown error's message goes to errorMessage, and the loading flag is
 * cleared either way.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.User
import com.soldavel.mppos.network.ProductApi

internal suspend fun saveInvoice(
    api: ProductApi,
    invoice: Invoice,
    chequeItems: SnapshotStateList<Cheque>,
    splitPayments: List<InvoicePayment>,
    user: User,
    isBrowsing: MutableState<Boolean>,
    currentInvoiceId: MutableState<Int?>,
    cartItems: MutableState<List<CartItem>>,
    lastInvoiceId: MutableState<Int?>,
    lastInvoiceNumber: MutableState<String>,
    selectedCustomer: MutableState<Contact?>,
    customerSearchQuery: MutableState<String>,
    cashAmount: MutableState<String>,
    cardAmount: MutableState<String>,
    eleAmount: MutableState<String>,
    discount: MutableState<String>,
    currentInvoiceNumber: MutableState<String?>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    try {
        // When browsing an existing invoice it is updated in place, otherwise a new one is created
        val invoiceId: String = if (isBrowsing.value) {
            // Browsing requires a current invoice id; a null here throws and ends up in
            // errorMessage.
            val invId = currentInvoiceId.value!!
            // Items are tagged with the existing invoice's id.
            val updatedItems = cartItems.value.map { it.toInvoiceItem(currentInvoiceId.value!!) }
            val updatePayload = SaleData(invoice, updatedItems, chequeItems.toList(), splitPayments)
            api.updateInvoice(invId, updatePayload, user.id)
            currentInvoiceId.value.toString()
        } else {
            // New items carry 0 because no invoice id exists before creation.
            api.createInvoice(invoice, cartItems.value.map { it.toInvoiceItem(0) }, chequeItems.toList(), splitPayments)
        }
        // An id string that is not a number becomes null instead of throwing.
        lastInvoiceId.value = invoiceId.toIntOrNull()
        lastInvoiceNumber.value = invoice.invoiceNumber
        resetSale(chequeItems, cartItems, selectedCustomer, customerSearchQuery, cashAmount, cardAmount, eleAmount, discount, isBrowsing, currentInvoiceId, currentInvoiceNumber, errorMessage, successMessage)
    } catch (e: Throwable) {
        errorMessage.value = e.message
    } finally {
        isLoading.value = false
    }
}
