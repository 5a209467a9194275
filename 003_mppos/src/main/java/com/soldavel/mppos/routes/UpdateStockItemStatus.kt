/*
 * Sets a stock item's status and optionally appends adjustment notes, returning false without
 * writing when no row has the id.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

fun updateStockItemStatus(id: Int, status: String, notes: String?): Boolean {
    val existing = StockItems.selectAll().where { StockItems.id eq id }.singleOrNull() ?: return false
    
    StockItems.update({ StockItems.id eq id }) {
        it[StockItems.status] = status
        if (notes != null) {
             // Adjustment notes are appended to the existing notes
             val currentNotes = existing[StockItems.notes] ?: ""
             // With no prior notes the leading newline is trimmed, so "x" is stored as
             // "[Adjustment]: x".
             it[StockItems.notes] = "$currentNotes\n[Adjustment]: $notes".trim()
        }
    }
    return true
}
