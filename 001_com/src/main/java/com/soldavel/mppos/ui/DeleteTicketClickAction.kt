/*
 * A plain () -> Unit click handler that launches a coroutine in the given scope to delete one
 * ticket by id and then calls loadData.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.network.MaintenanceApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteTicketClickAction(
    private val scope: CoroutineScope,
    private val api: MaintenanceApi,
    private val ticket: MaintenanceTicket,
    private val isLoading: MutableState<Boolean>,
    private val tickets: MutableState<List<MaintenanceTicket>>,
    private val centers: MutableState<List<MaintenanceCenter>>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once and the delete runs later, so errors cannot reach the caller and
        // are written to errorMessage instead.
        scope.launch {
            try {
                api.deleteTicket(ticket.id)
                loadData(scope, api, isLoading, tickets, centers, errorMessage)
            } catch (e: Exception) {
                errorMessage.value = e.message
            }
        }
    }
}
