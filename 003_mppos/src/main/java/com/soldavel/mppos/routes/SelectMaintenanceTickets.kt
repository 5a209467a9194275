/*
 * Loads all maintenance tickets, newest first, with the external center's name and the creating
 * user's full name attached through left joins. Each row becomes a MaintenanceTicket; unreadable
 * enum text falls back to defaults, and any other mapping failure is printed and that row is
 * skipped.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.MaintenanceRepairType
import com.soldavel.mppos.MaintenanceStatus
import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.database.tables.MaintenanceCenters
import com.soldavel.mppos.database.tables.MaintenanceTickets
import com.soldavel.mppos.database.tables.Users
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.jdbc.selectAll

suspend fun selectMaintenanceTickets(): List<MaintenanceTicket> {
    // Left joins keep tickets that have no matching center or user; those rows carry nulls in the
    // joined columns, which the mapping reads with getOrNull.
    return MaintenanceTickets.join(MaintenanceCenters, JoinType.LEFT, MaintenanceTickets.externalCenterId, MaintenanceCenters.id).join(Users, JoinType.LEFT, MaintenanceTickets.userId, Users.id).selectAll().orderBy(MaintenanceTickets.createdAt, SortOrder.DESC).mapNotNull { row ->
        try {
            // For example, a ticket with no external center gets externalCenterName null, and a
            // missing user shows as Unknown; an unrecognised status string becomes RECEIVED and an
            // unknown repair type becomes IN_HOUSE.
            MaintenanceTicket(id = row[MaintenanceTickets.id], ticketNumber = row[MaintenanceTickets.ticketNumber], customerName = row[MaintenanceTickets.customerName], customerPhone = row[MaintenanceTickets.customerPhone], deviceModel = row[MaintenanceTickets.deviceModel], imei = row[MaintenanceTickets.imei], color = row[MaintenanceTickets.color], accessories = row[MaintenanceTickets.accessories], problemDescription = row[MaintenanceTickets.problemDescription], repairType = try { MaintenanceRepairType.valueOf(row[MaintenanceTickets.repairType]) } catch (e: Exception) { MaintenanceRepairType.IN_HOUSE }, externalCenterId = row[MaintenanceTickets.externalCenterId], externalCenterName = row.getOrNull(MaintenanceCenters.name), status = try { MaintenanceStatus.valueOf(row[MaintenanceTickets.status]) } catch (e: Exception) { MaintenanceStatus.RECEIVED }, costPrice = row[MaintenanceTickets.costPrice], customerPrice = row[MaintenanceTickets.customerPrice], profit = row[MaintenanceTickets.profit], maxPriceLimit = row.getOrNull(MaintenanceTickets.maxPriceLimit), technicianNotes = row[MaintenanceTickets.technicianNotes], createdAt = row[MaintenanceTickets.createdAt], updatedAt = row[MaintenanceTickets.updatedAt], userId = row[MaintenanceTickets.userId], userName = row.getOrNull(Users.fullName) ?: "Unknown")
        } catch (e: Exception) { println("Error mapping maintenance ticket: ${e.message}"); null }
    }
}
