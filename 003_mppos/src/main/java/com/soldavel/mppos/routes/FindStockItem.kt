/*
 * Reads the stock row with the given id and converts it into a StockItem, returning null when no
 * row matches or the conversion throws.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ItemCondition
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

fun findStockItem(id: Int): StockItem? {
    // singleOrNull also gives null when more than one row matches, so callers cannot tell that
    // case from a missing id.
    return StockItems.selectAll().where { StockItems.id eq id }
        .mapNotNull {
            // Any exception while building the item drops the row and yields null, while
            // unrecognised condition or status names have their own fallbacks, NEW and IN_STOCK.
            try {
                StockItem(
                    id = it[StockItems.id],
                    productId = it[StockItems.productId],
                    supplierId = it[StockItems.supplierId],
                    serialNumber = it[StockItems.serialNumber],
                    serialNumber2 = it[StockItems.serialNumber2],
                    quantity = it[StockItems.quantity],
                    condition = try { ItemCondition.valueOf(it[StockItems.condition]) } catch (e: Exception) { ItemCondition.NEW },
                    status = try { ItemStatus.valueOf(it[StockItems.status]) } catch (e: Exception) { ItemStatus.IN_STOCK },
                    costPrice = it[StockItems.costPrice].toFloat(),
                    sellingPrice = it[StockItems.sellingPrice].toFloat(),
                    notes = it[StockItems.notes],
                    createdAt = it[StockItems.createdAt].toLong(),
                    replacedItemId = it[StockItems.replacedItemId],
                    purchaseId = it[StockItems.purchaseId]
                )
            } catch (e: Exception) { null }
        }.singleOrNull()
}
