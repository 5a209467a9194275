/*
 * Click handler that writes its ticket into statusUpdateTicket, the state UpdateTicketStatusAction
 * sets back to null after a successful update.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.MaintenanceTicket

internal class SelectStatusUpdateTicketAction(
    private val ticket: MaintenanceTicket,
    private val statusUpdateTicket: MutableState<MaintenanceTicket?>,
) : () -> Unit {
    override fun invoke() {
        statusUpdateTicket.value = ticket
    }
}
