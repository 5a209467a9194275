/*
 * Saves the current sale through ProductApi, either updating the invoice being browsed or creating
 * a new one. After a save it records the resulting id and the invoice number, then clears the sale
 * through resetSale. Any throwable becomes the error message, and isLoading is set to false on
 * every path.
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

private suspend fun submitInvoice(
    api: ProductApi, invoice: Invoice, chequeItems: SnapshotStateList<Cheque>, splitPayments: List<InvoicePayment>, user: User,
    isBrowsing: MutableState<Boolean>, currentInvoiceId: MutableState<Int?>,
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
        // While browsing an existing invoice it is updated in place; otherwise a new one is created.
        val result = if (isBrowsing.value) {
            // If browsing is on but no id is set, the !! throws, and the catch below turns that
            // into the error message.
            val ivId = currentInvoiceId.value!!
            val items = cartItems.value.map { it.toInvoiceItem(currentInvoiceId.value!!) }
            api.updateInvoice(ivId, SaleData(invoice, items, chequeItems.toList(), splitPayments), user.id)
            // The update call's return value is not kept; the browsed id as text becomes the
            // result, so both branches yield a String.
            currentInvoiceId.value.toString()
        } else {
            // Items for a new invoice carry id 0 because no invoice id exists yet.
            val items = cartItems.value.map { it.toInvoiceItem(0) }
            api.createInvoice(invoice, items, chequeItems.toList(), splitPayments)
        }
        // A result of "42" becomes 42; a non-numeric result becomes null.
        lastInvoiceId.value = result.toIntOrNull()
        lastInvoiceNumber.value = invoice.invoiceNumber
        // The sale is reset only after a save succeeds, so a failed save leaves the cart and
        // payments in place for a retry.
        resetSale(chequeItems, cartItems, selectedCustomer, customerSearchQuery, cashAmount, cardAmount, eleAmount, discount, isBrowsing, currentInvoiceId, currentInvoiceNumber, errorMessage, successMessage)
    } catch (e: Throwable) {
        // The message may be null when the throwable carries none.
        errorMessage.value = e.message
    } finally {
        isLoading.value = false
    }
}
