/*
 * Same flow as the transactions Excel export, with the same date range and user filter, but saved
 * as transactions.pdf.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.saveAndOpenFile

internal suspend fun exportTransactionsPdf(
    api: ProductApi,
    isExporting: MutableState<Boolean>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    selectedUserId: MutableState<Int?>,
) {
    try {
        // Set before the request so the flag covers the whole download and save.
        isExporting.value = true
        val bytes =
            api.downloadTransactionsPdf(
                startDate = startDate.value,
                endDate = endDate.value,
                userId = selectedUserId.value,
            )
        saveAndOpenFile(
            fileBytes = bytes,
            fileName = "transactions.pdf",
            mimeType = "application/pdf",
        )
    } catch (e: Throwable) {
        // Errors are printed, not rethrown, so the caller only sees isExporting go back to false.
        e.printStackTrace()
    } finally {
        isExporting.value = false
    }
}
