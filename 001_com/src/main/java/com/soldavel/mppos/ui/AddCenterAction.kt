/*
 * Adds a maintenance center through the API, then replaces the shared centers list with a fresh
 * fetch. An exception from either call puts its message into errorMessage.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.network.MaintenanceApi

internal class AddCenterAction(
    private val api: MaintenanceApi,
    private val center: MaintenanceCenter,
    private val centers: MutableState<List<MaintenanceCenter>>,
    private val errorMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            // If adding fails, the fetch is skipped and centers keeps its old value.
            api.addCenter(center)
            // Only the center list is refreshed here, not the tickets.
            centers.value = api.getCenters()
        } catch (e: Exception) {
            errorMessage.value = e.message
        }
    }
}
