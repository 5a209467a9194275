/*
 * Submits a new ticket, closes the add-ticket dialog, then passes the shared loading, ticket,
 * center and error states to loadData. Any failure lands in errorMessage.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.network.MaintenanceApi
import kotlinx.coroutines.CoroutineScope

internal class AddTicketAction(
    private val api: MaintenanceApi,
    private val newTicket: MaintenanceTicket,
    private val showAddTicketDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val tickets: MutableState<List<MaintenanceTicket>>,
    private val centers: MutableState<List<MaintenanceCenter>>,
    private val errorMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            api.addTicket(newTicket)
            // The dialog closes only after addTicket returns, so on failure it stays open while
            // errorMessage gets the message.
            showAddTicketDialog.value = false
            loadData(scope, api, isLoading, tickets, centers, errorMessage)
        } catch (e: Exception) {
            errorMessage.value = e.message
        }
    }
}
