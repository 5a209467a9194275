/*
 * Reads every stock item row of one product into StockItem objects, whatever the item's status.
 * Unknown condition or status text is replaced by a default. Any other failure while reading a row
 * drops just that row, so the list can be shorter than the row count or empty.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ItemCondition
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

// ─── Stock Item List per Product ──────────────────────────────────────────────

suspend fun loadStockItemsForProduct(productId: Int): List<StockItem> {
    // Unlike the summary loaders, this query has no status filter, so items of every status are
    // returned.
    return StockItems.selectAll()
        .where { StockItems.productId eq productId }
        .mapNotNull { row ->
            try {
                // valueOf throws on an unknown name, so a condition string that matches no
                // ItemCondition becomes NEW and an unmatched status becomes IN_STOCK. The outer
                // catch turns any remaining read or conversion failure into a skipped row instead
                // of failing the whole list.
                StockItem(
                    id           = row[StockItems.id].toInt(),
                    productId    = row[StockItems.productId].toInt(),
                    supplierId   = row[StockItems.supplierId],
                    serialNumber  = row[StockItems.serialNumber],
                    serialNumber2 = row[StockItems.serialNumber2],
                    quantity      = row[StockItems.quantity].toInt(),
                    condition     = try { ItemCondition.valueOf(row[StockItems.condition]) }
                        catch (_: Exception) { ItemCondition.NEW },
                    status        = try { ItemStatus.valueOf(row[StockItems.status]) }
                        catch (_: Exception) { ItemStatus.IN_STOCK },
                    costPrice     = row[StockItems.costPrice].toFloat(),
                    sellingPrice  = row[StockItems.sellingPrice].toFloat(),
                    notes         = row[StockItems.notes],
                    createdAt     = row[StockItems.createdAt].toLong(),
                    replacedItemId= row[StockItems.replacedItemId],
                    purchaseId    = row[StockItems.purchaseId]
                )
            } catch (_: Exception) { null }
        }
}
