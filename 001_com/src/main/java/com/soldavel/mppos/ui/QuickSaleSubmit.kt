package com.soldavel.mppos.ui

import com.soldavel.mppos.network.ProductApi

/**
 * Submits a quick sale from the form state. Inputs are cleared only after the call succeeds, so a
 * failed submit keeps them for a retry.
 */
suspend fun quickSaleSubmit(
    api: ProductApi,
    strSuccessMsg: String,
    selectedProduct: androidx.compose.runtime.MutableState<com.soldavel.mppos.ProductDefinition?>,
    imei1: androidx.compose.runtime.MutableState<String>,
    imei2: androidx.compose.runtime.MutableState<String?>,
    selectedSupplier: androidx.compose.runtime.MutableState<com.soldavel.mppos.Contact?>,
    costPrice: androidx.compose.runtime.MutableState<String>,
    selectedCustomer: androidx.compose.runtime.MutableState<com.soldavel.mppos.Contact?>,
    customerSearchQuery: androidx.compose.runtime.MutableState<String>,
    strQuickCustomer: String,
    sellingPrice: androidx.compose.runtime.MutableState<String>,
    amountReceived: androidx.compose.runtime.MutableState<String>,
    paymentMethod: androidx.compose.runtime.MutableState<com.soldavel.mppos.PaymentMethod>,
    lastInvoiceId: androidx.compose.runtime.MutableState<Int?>,
    lastInvoiceNumber: androidx.compose.runtime.MutableState<String?>,
    successMessage: androidx.compose.runtime.MutableState<String?>,
    productSearchQuery: androidx.compose.runtime.MutableState<String>,
    supplierSearchQuery: androidx.compose.runtime.MutableState<String>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // Missing selections are sent as id 0, and unparseable amounts as 0f (for example "12,5"
        // gives 0f because only '.' is read as the decimal point).
        val request = com.soldavel.mppos.QuickSaleRequest(
            productId = selectedProduct.value?.id ?: 0,
            imei1 = imei1.value.trim(),
            imei2 = imei2.value?.trim(),
            supplierId = selectedSupplier.value?.id ?: 0,
            costPrice = costPrice.value.toFloatOrNull() ?: 0f,
            customerId = selectedCustomer.value?.id,
            customerName = if (selectedCustomer.value == null) {
                // With no customer selected, the typed search text becomes the customer name, and
                // blank text falls back to strQuickCustomer.
                customerSearchQuery.value.ifBlank { strQuickCustomer }
            } else {
                // A selected customer is sent by id only.
                null
            },
            sellingPrice = sellingPrice.value.toFloatOrNull() ?: 0f,
            amountReceived = amountReceived.value.toFloatOrNull() ?: 0f,
            paymentMethod = paymentMethod.value
        )
        
        val response = api.quickSale(request)
        // A non-numeric response leaves lastInvoiceId null.
        lastInvoiceId.value = response.toIntOrNull()
        // The number the server gave the invoice, read back by its id.
        lastInvoiceNumber.value = lastInvoiceId.value?.let { api.getSale(it) }?.invoice?.invoiceNumber ?: response
        successMessage.value = strSuccessMsg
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
        // Runs after success and failure alike, so loading never stays on.
        isLoading.value = false
    }
}
