/*
 * Writes one maintenance ticket row from a ticket object plus caller-supplied values (ticket
 * number, profit, timestamp and user) and returns the generated id; the ticket select in this
 * package reads these rows back.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.database.tables.MaintenanceTickets
import org.jetbrains.exposed.v1.jdbc.insert

suspend fun insertMaintenanceTicket(ticketNo: String, ticket: MaintenanceTicket, profit: Float, now: Long, userId: Int): Int {
    return MaintenanceTickets.insert {
        it[ticketNumber] = ticketNo
        it[customerName] = ticket.customerName
        it[customerPhone] = ticket.customerPhone
        it[deviceModel] = ticket.deviceModel
        it[imei] = ticket.imei
        it[color] = ticket.color
        it[accessories] = ticket.accessories
        it[problemDescription] = ticket.problemDescription
        // Enums are stored by their name, which the ticket reader parses back with valueOf.
        it[repairType] = ticket.repairType.name
        it[externalCenterId] = ticket.externalCenterId
        it[status] = ticket.status.name
        it[costPrice] = ticket.costPrice
        it[customerPrice] = ticket.customerPrice
        // Qualified because the parameter named profit would otherwise shadow the column inside
        // the lambda; the same holds for userId below.
        it[MaintenanceTickets.profit] = profit
        it[maxPriceLimit] = ticket.maxPriceLimit
        it[technicianNotes] = ticket.technicianNotes
        it[createdAt] = now
        it[updatedAt] = now
        it[MaintenanceTickets.userId] = userId
    }[MaintenanceTickets.id]
}
