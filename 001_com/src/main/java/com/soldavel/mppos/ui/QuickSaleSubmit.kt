/*
 * Turns the quick-sale form state into a QuickSaleRequest and sends it. On success it stores the
 * invoice id and number, posts strSuccessMsg and clears the form. Any thrown error is written to
 * errorMessage, and isLoading is set false on every exit.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.Contact
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.QuickSaleRequest
import com.soldavel.mppos.network.ProductApi

suspend fun quickSaleSubmit(
    api: ProductApi,
    strSuccessMsg: String,
    selectedProduct: MutableState<ProductDefinition?>,
    imei1: MutableState<String>,
    imei2: MutableState<String?>,
    selectedSupplier: MutableState<Contact?>,
    costPrice: MutableState<String>,
    selectedCustomer: MutableState<Contact?>,
    customerSearchQuery: MutableState<String>,
    strQuickCustomer: String,
    sellingPrice: MutableState<String>,
    amountReceived: MutableState<String>,
    paymentMethod: MutableState<PaymentMethod>,
    lastInvoiceId: MutableState<Int?>,
    lastInvoiceNumber: MutableState<String?>,
    successMessage: MutableState<String?>,
    productSearchQuery: MutableState<String>,
    supplierSearchQuery: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    try {
        // A missing product or supplier selection sends id 0, and a price that does not parse
        // sends 0f, so "12,5" becomes 0f.
        val request = QuickSaleRequest(
            productId = selectedProduct.value?.id ?: 0,
            imei1 = imei1.value.trim(),
            imei2 = imei2.value?.trim(),
            supplierId = selectedSupplier.value?.id ?: 0,
            costPrice = costPrice.value.toFloatOrNull() ?: 0f,
            customerId = selectedCustomer.value?.id,
            customerName = if (selectedCustomer.value == null) {
                // A name is sent only when no customer is selected: the typed search text, or
                // strQuickCustomer when that text is blank. A selected customer is sent by its id
                // alone.
                customerSearchQuery.value.ifBlank { strQuickCustomer }
            } else {
                null
            },
            sellingPrice = sellingPrice.value.toFloatOrNull() ?: 0f,
            amountReceived = amountReceived.value.toFloatOrNull() ?: 0f,
            paymentMethod = paymentMethod.value
        )
        
        val response = api.quickSale(request)
        // A numeric response such as "42" gives id 42, which is then looked up for its invoice
        // number. A non-numeric response leaves the id null and is kept as the number itself.
        lastInvoiceId.value = response.toIntOrNull()
        // The number the server gave the invoice, read back by its id.
        lastInvoiceNumber.value = lastInvoiceId.value?.let { api.getSale(it) }?.invoice?.invoiceNumber ?: response
        successMessage.value = strSuccessMsg
        // These resets run only after both calls succeed, so a failed sale keeps the entered
        // values.
        imei1.value = ""
        imei2.value = null
        selectedProduct.value = null
        productSearchQuery.value = ""
        selectedSupplier.value = null
        supplierSearchQuery.value = ""
        costPrice.value = ""
        selectedCustomer.value = null
        customerSearchQuery.value = ""
        sellingPrice.value = ""
        amountReceived.value = ""
    } catch (e: Throwable) {
        errorMessage.value = e.message
    } finally {
        isLoading.value = false
    }
}
