/*
 * Downloads transactions in the startDate to endDate range, optionally for one user, as Excel and
 * opens them as transactions.xlsx, resetting isExporting in finally on success or failure.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.saveAndOpenFile

internal suspend fun exportTransactionsExcel(
    api: ProductApi,
    isExporting: MutableState<Boolean>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>,
    selectedUserId: MutableState<Int?>,
) {
    try {
        isExporting.value = true
        // A null userId goes straight to the API, and the fixed file name does not change with the
        // range.
        val bytes =
            api.downloadTransactionsExcel(
                startDate = startDate.value,
                endDate = endDate.value,
                userId = selectedUserId.value,
            )
        saveAndOpenFile(
            fileBytes = bytes,
            fileName = "transactions.xlsx",
            mimeType =
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        )
    } catch (e: Throwable) {
        e.printStackTrace()
    } finally {
        isExporting.value = false
    }
}
