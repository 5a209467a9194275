/*
 * Same flow as the dashboard Excel export, but requests the dashboard as a PDF and saves it as
 * report_<period>.pdf.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.saveAndOpenFile

internal suspend fun exportDashboardPdf(
    api: ProductApi,
    isExporting: MutableState<Boolean>,
    period: MutableState<String>,
    selectedUserId: MutableState<Int?>,
) {
    try {
        isExporting.value = true

        // Snapshot taken before the suspend call, so the file name matches the period that was
        // requested.
        val currentPeriod = period.value
        val currentUserId = selectedUserId.value

        val fileBytes =
            api.downloadDashboardPdf(
                period = currentPeriod,
                userId = currentUserId,
            )

        saveAndOpenFile(
            fileBytes = fileBytes,
            fileName = "report_$currentPeriod.pdf",
            mimeType = "application/pdf",
        )
    } catch (e: Throwable) {
        // Any failure, including one while saving, is only printed and the caller never sees it.
        e.printStackTrace()
    } finally {
        isExporting.value = false
    }
}
