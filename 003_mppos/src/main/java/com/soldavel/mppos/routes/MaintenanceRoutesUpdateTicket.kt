/*
 * Updates one maintenance ticket by id: status and timestamp always change, while notes, prices
 * and the price ceiling change only when passed non-null.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.MaintenanceStatus
import com.soldavel.mppos.database.tables.MaintenanceTickets
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

// تابع ویرایش کلی یک تیکت خاص (وضعیت، یادداشت، قیمت‌ها و سقف قیمت)
fun updateMaintenanceTicket(
    id: Int,
    newStatus: MaintenanceStatus,
    techNotes: String?,
    costPrice: Float?,
    customerPrice: Float?,
    maxPriceLimit: Float?
): Int {
    // Returns the number of rows updated, zero when no ticket has this id.
    return MaintenanceTickets.update({ MaintenanceTickets.id eq id }) { stmt ->
        stmt[status] = newStatus.name
        stmt[updatedAt] = System.currentTimeMillis()
        if (techNotes != null) stmt[technicianNotes] = techNotes
        if (costPrice != null) stmt[MaintenanceTickets.costPrice] = costPrice
        if (customerPrice != null) stmt[MaintenanceTickets.customerPrice] = customerPrice
        // When either price is given, profit is recomputed from the given price or the row's
        // stored one, so changing only one price keeps profit consistent.
        if (costPrice != null || customerPrice != null) {
            val currentTicket = MaintenanceTickets.selectAll().where { MaintenanceTickets.id eq id }.singleOrNull()
            // Example: stored cost 40 and customer 100, passing only costPrice 55 gives profit 100
            // - 55 = 45.
            val finalCost = costPrice ?: currentTicket?.get(MaintenanceTickets.costPrice) ?: 0f
            val finalCust = customerPrice ?: currentTicket?.get(MaintenanceTickets.customerPrice) ?: 0f
            stmt[MaintenanceTickets.profit] = finalCust - finalCost
        }

        // اگر مقداری برای سقف قیمت ارسال شده باشد، آن را به‌روزرسانی کن
        if (maxPriceLimit != null) {
            stmt[MaintenanceTickets.maxPriceLimit] = maxPriceLimit
        }
    }
}
