/*
 * Sends a ticket's new status, notes and optional cost, customer price and max limit values to the
 * API. It then clears statusUpdateTicket and calls loadData, and failures only set errorMessage.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.MaintenanceStatus
import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.network.MaintenanceApi
import kotlinx.coroutines.CoroutineScope

internal class UpdateTicketStatusAction(
    private val api: MaintenanceApi,
    private val ticket: MaintenanceTicket,
    private val newStatus: MaintenanceStatus,
    private val notes: String,
    private val newCost: Float?,
    private val newCustPrice: Float?,
    private val newMaxLimit: Float?,
    private val statusUpdateTicket: MutableState<MaintenanceTicket?>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val tickets: MutableState<List<MaintenanceTicket>>,
    private val centers: MutableState<List<MaintenanceCenter>>,
    private val errorMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            // The three Float? values pass through unchanged, so a null reaches updateTicketStatus
            // as is.
            api.updateTicketStatus(ticket.id, newStatus, notes, newCost, newCustPrice, newMaxLimit)
            // This is cleared only after the API call succeeds, so on an exception the selected
            // ticket stays set.
            statusUpdateTicket.value = null
            loadData(scope, api, isLoading, tickets, centers, errorMessage)
        } catch (e: Exception) {
            errorMessage.value = e.message
        }
    }
}
