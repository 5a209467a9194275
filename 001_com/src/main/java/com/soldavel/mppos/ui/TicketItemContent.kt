/*
 * Renders one maintenance ticket card per lazy-list index, with two remembered actions. The
 * status-update action stores the ticket in shared state. The delete action gets the coroutine
 * scope, the API, the ticket, and the shared loading flag, ticket list, center list and error
 * message.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.network.MaintenanceApi
import kotlinx.coroutines.CoroutineScope

class TicketItemContent(
    private val items: List<*>,
    private val coroutineScope: CoroutineScope,
    private val api: MaintenanceApi,
    private val statusUpdateTicket: MutableState<MaintenanceTicket?>,
    private val isLoading: MutableState<Boolean>,
    private val tickets: MutableState<List<MaintenanceTicket>>,
    private val centers: MutableState<List<MaintenanceCenter>>,
    private val errorMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The cast throws ClassCastException if the item at this index is not a MaintenanceTicket.
        val ticket = items[index] as MaintenanceTicket
        MaintenanceTicketCard(
            ticket = ticket,
            onStatusUpdate = remember(ticket) {
                SelectStatusUpdateTicketAction(ticket, statusUpdateTicket)
            },
            onDelete = remember(coroutineScope, api, ticket) {
                DeleteTicketClickAction(
                    coroutineScope,
                    api,
                    ticket,
                    isLoading,
                    tickets,
                    centers,
                    errorMessage
                )
            }
        )
    }
}
