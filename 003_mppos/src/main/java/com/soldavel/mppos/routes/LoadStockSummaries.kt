/*
 * Builds one InventorySummary for each product that has IN_STOCK items, summing their quantities
 * in SQL. Each product's definition row is fetched separately for its name, brand, model and
 * serialized flag. Products with no IN_STOCK items never appear here, unlike in the low-stock
 * loader, where they count as 0.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.InventorySummary
import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.sum
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

// ─── Inventory Loaders ────────────────────────────────────────────────────────

suspend fun loadStockSummaries(): List<InventorySummary> {
    // The status filter sits in WHERE rather than in a join condition, so grouping only ever sees
    // IN_STOCK rows.
    return StockItems.select(StockItems.productId, StockItems.quantity.sum())
        .where { StockItems.status eq "IN_STOCK" }
        .groupBy(StockItems.productId)
        .mapNotNull { row ->
            try {
                val pid      = row[StockItems.productId].toInt()
                // A null sum becomes 0.
                val totalQty = row[StockItems.quantity.sum()] ?: 0
                // A product id without exactly one definition row gives null and is dropped. Any
                // exception while reading this row also drops just that product.
                ProductDefinitions.selectAll()
                    .where { ProductDefinitions.id eq pid }
                    .singleOrNull()
                    ?.let { def ->
                        InventorySummary(
                            productId         = pid,
                            productName       = def[ProductDefinitions.name],
                            brand             = def[ProductDefinitions.brand],
                            model             = def[ProductDefinitions.model],
                            isSerialized      = def[ProductDefinitions.isSerialized],
                            totalQuantityInStock = totalQty
                        )
                    }
            } catch (_: Exception) { null }
        }
}
