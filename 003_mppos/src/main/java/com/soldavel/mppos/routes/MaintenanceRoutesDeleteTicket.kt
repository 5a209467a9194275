/*
 * Deletes the maintenance ticket with this id and returns the deleted row count, zero when none
 * matched.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.database.tables.MaintenanceTickets
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere

fun deleteMaintenanceTicket(id: Int): Int {
    return MaintenanceTickets.deleteWhere { MaintenanceTickets.id eq id }
}
