/*
 * Replaces a stock item with a new unit in four steps. It rejects new serials already present in
 * either serial column, then reads the old row. It inserts a new row copying the old product,
 * supplier, status and prices, with quantity 1 and condition "NEW". Finally it appends a note
 * naming the new serials to the old row. The check and the read come before any write, so a clash,
 * or an old id matching no row or several rows (single() throws then), stops the call before
 * anything is inserted. The result is the count of rows the final update changed.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ReplacementRequest
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

fun Transaction.replaceStockItem(request: ReplacementRequest): Int {

    // 1. NEW DUPLICATE CHECK
    val existingCount = StockItems
        .selectAll()
        .where {
            (StockItems.serialNumber eq request.newSerialNumber) or
                    (StockItems.serialNumber2 eq request.newSerialNumber) or
                    (if (request.newSerialNumber2 != null)
                        (StockItems.serialNumber eq request.newSerialNumber2!!)
                    else Op.FALSE) or
                    (if (request.newSerialNumber2 != null)
                        (StockItems.serialNumber2 eq request.newSerialNumber2!!)
                    else Op.FALSE)
        }
        .count()

    // When newSerialNumber2 is null its two terms become Op.FALSE, so only the first serial is
    // checked against both columns.
    if (existingCount > 0) {
        throw Exception("New IMEI already exists!")
    }

    // 2. Fetch old item
    val old = StockItems
        .selectAll()
        .where { StockItems.id eq request.oldItemId }
        .single()

    val oldStatus = old[StockItems.status]


    // 3. Insert replacement
    StockItems.insert {
        it[productId] = old[StockItems.productId]
        it[supplierId] = old[StockItems.supplierId]
        it[serialNumber] = request.newSerialNumber
        it[serialNumber2] = request.newSerialNumber2
        it[quantity] = 1
        it[condition] = "NEW"

        it[status] = oldStatus

        it[costPrice] = old[StockItems.costPrice]
        it[sellingPrice] = old[StockItems.sellingPrice]

        // A missing second serial is left out. With no notes the line ends in ". ".
        it[notes] = "Replacement for SN: ${listOfNotNull(old[StockItems.serialNumber], old[StockItems.serialNumber2]).joinToString(" / ")}. ${request.notes ?: ""}"
        it[createdAt] = System.currentTimeMillis()

        it[replacedItemId] = request.oldItemId
    }

    // 4. Update old item
    return StockItems.update({ StockItems.id eq request.oldItemId }) {
        // Only notes change on the old row, and its status is left as it was. A null note becomes
        // "", so the result starts with a line break followed by "Replaced by SN: A".
        it[notes] = (old[notes] ?: "") +
                "\nReplaced by SN: ${listOfNotNull(request.newSerialNumber, request.newSerialNumber2).joinToString(" / ")}"
    }
}
