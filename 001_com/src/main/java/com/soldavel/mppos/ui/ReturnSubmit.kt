/*
 * Submits a return for the selected sale as a suspend step. It gathers the chosen return items,
 * refund amount, refund method and notes into one request and sends it through the api. On success
 * it clears the selected sale and the search text, puts the success string into errorMessage and
 * refreshes the recent invoices. On any failure it puts the exception message there instead, and
 * isLoading is set to false in every outcome.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ReturnInvoiceRequest
import com.soldavel.mppos.ReturnItemRequest
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

internal class ReturnSubmit(
    private val data: SaleData,
    private val returnItems: SnapshotStateList<ReturnItemRequest>,
    private val api: ProductApi,
    private val strSuccess: String,
    private val refundAmount: MutableState<String>,
    private val refundMethod: MutableState<PaymentMethod>,
    private val notes: MutableState<String>,
    private val saleData: MutableState<SaleData?>,
    private val searchQuery: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val scope: CoroutineScope,
    private val recentInvoices: MutableState<List<Invoice>>,
    private val isLoading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        try {
            // Refund text that is not a valid number, such as a blank field or "12,50", is sent as
            // 0f instead of failing. toList copies returnItems, so later edits to the list do not
            // change the request.
            val request = ReturnInvoiceRequest(
                invoiceId = data.invoice.id,
                items = returnItems.toList(),
                refundAmount = refundAmount.value.toFloatOrNull() ?: 0f,
                refundMethod = refundMethod.value,
                notes = notes.value,
            )
            api.processReturn(request)
            // This runs only after processReturn returns, so a failed call leaves the sale
            // selected and the search text unchanged.
            saleData.value = null
            searchQuery.value = ""
            errorMessage.value = strSuccess
            refreshRecent(scope, api, recentInvoices)
        } catch (e: Throwable) {
            // e.message may be null, and then errorMessage becomes null.
            errorMessage.value = e.message
        } finally {
            isLoading.value = false
        }
    }
}
