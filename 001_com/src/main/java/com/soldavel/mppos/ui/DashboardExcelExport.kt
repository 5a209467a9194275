/*
 * Downloads the dashboard report as an Excel workbook for the current period and user and passes
 * the bytes to saveAndOpenFile, keeping isExporting true until it finishes.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.saveAndOpenFile

internal suspend fun exportDashboardExcel(
    api: ProductApi,
    isExporting: MutableState<Boolean>,
    period: MutableState<String>,
    selectedUserId: MutableState<Int?>,
) {
    try {
        isExporting.value = true

        // Read once so the request and the file name use the same period even if the state changes
        // mid-download.
        val currentPeriod = period.value
        val currentUserId = selectedUserId.value

        val fileBytes =
            api.downloadDashboardExcel(
                period = currentPeriod,
                userId = currentUserId,
            )

        saveAndOpenFile(
            fileBytes = fileBytes,
            fileName = "report_$currentPeriod.xlsx",
            mimeType =
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        )
    } catch (e: Throwable) {
        e.printStackTrace()
    } finally {
        isExporting.value = false
    }
}
