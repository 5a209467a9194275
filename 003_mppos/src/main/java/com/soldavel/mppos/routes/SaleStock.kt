/*
 * Keeps stock rows in step with invoice lines: sellStock takes a line out of stock and restock
 * puts one back. Both treat two kinds of row differently. A serialized device has a serial number
 * on its row and moves between IN_STOCK and SOLD. A counted product has its row quantity changed
 * by an SQL expression on the current value.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.minus
import org.jetbrains.exposed.v1.core.plus
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Takes a sold line out of stock: a serialized device is marked SOLD and must be IN_STOCK; a
 * quantity is taken from the product's IN_STOCK rows, oldest first, and what they lack is taken
 * from the newest (the client allows that only with allowNegativeStock).
 */
fun sellStock(item: InvoiceItem) {
    val row = item.stockItemId?.let { id -> StockItems.selectAll().where { StockItems.id eq id }.singleOrNull() }
    // Only a row with a non-blank serial takes this path. A line whose stock item is a counted row
    // falls through to the quantity logic below.
    if (row != null && !row[StockItems.serialNumber].isNullOrBlank()) {
        if (row[StockItems.status] != "IN_STOCK") throw Exception("IMEI ${row[StockItems.serialNumber]} is not in stock!")
        StockItems.update({ StockItems.id eq row[StockItems.id] }) { it[status] = "SOLD" }
        return
    }
    var left = item.quantity
    val rows = StockItems.selectAll()
        .where { (StockItems.productId eq item.productId) and (StockItems.status eq "IN_STOCK") }
        .orderBy(StockItems.createdAt to SortOrder.ASC, StockItems.id to SortOrder.ASC).toList()
    for (r in rows) {
        val take = minOf(left, r[StockItems.quantity])
        if (take <= 0) continue
        // quantity - take is a column expression, so the database subtracts from the row's current
        // value. Example: rows of 3 and 5, oldest first, and a line of 10 take 3 and then 5,
        // leaving 2.
        StockItems.update({ StockItems.id eq r[StockItems.id] }) { it[quantity] = quantity - take }
        left -= take
    }
    // When there are no IN_STOCK rows, the line's own stock row, if any, takes the whole quantity.
    // In the example above, the 2 left come off the 5-row, which ends at -2.
    val last = rows.lastOrNull() ?: row
    if (left > 0 && last != null) StockItems.update({ StockItems.id eq last[StockItems.id] }) { it[quantity] = quantity - left }
}

/**
 * Puts a sold or returned line back: a serialized device becomes IN_STOCK again; a quantity goes
 * back onto its stock row, or the product's newest row when the line names none.
 */
fun restock(productId: Int, stockItemId: Int?, quantity: Int) {
    // A named stock row is used as it is; otherwise the product's row with the highest id. When no
    // row exists, nothing is restored.
    val row = (if (stockItemId != null) StockItems.selectAll().where { StockItems.id eq stockItemId } else
        StockItems.selectAll().where { StockItems.productId eq productId }.orderBy(StockItems.id to SortOrder.DESC).limit(1))
        .singleOrNull() ?: return
    StockItems.update({ StockItems.id eq row[StockItems.id] }) {
        // Counted rows are set to IN_STOCK as well, so sellStock's IN_STOCK query picks the row up
        // again.
        it[status] = "IN_STOCK"
        if (row[StockItems.serialNumber].isNullOrBlank()) it[StockItems.quantity] = StockItems.quantity + quantity
    }
}
