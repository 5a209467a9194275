package com.soldavel.mppos.routes

import com.soldavel.mppos.InventorySummary
import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.sum
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

suspend fun loadLowStockSummaries(): List<InventorySummary> {
    // Products with no IN_STOCK items never reach the threshold check, so they are never reported
    // as low here.
    return StockItems.select(StockItems.productId, StockItems.quantity.sum())
        .where { StockItems.status eq "IN_STOCK" }
        .groupBy(StockItems.productId)
        .mapNotNull { row ->
            val pid      = row[StockItems.productId].toInt()
            val totalQty = row[StockItems.quantity.sum()] ?: 0
            // Nothing here catches exceptions, so one failing product fails the whole list.
            ProductDefinitions.selectAll()
                .where { ProductDefinitions.id eq pid }
                .singleOrNull()
                ?.let { def ->
                    val threshold = def[ProductDefinitions.lowStockThreshold].toInt()
                    // Inclusive: with threshold 5, a total of 5 is listed as low, and 6 is not.
                    if (totalQty <= threshold) {
                        InventorySummary(
                            productId            = pid,
                            productName          = def[ProductDefinitions.name],
                            brand                = def[ProductDefinitions.brand],
                            model                = def[ProductDefinitions.model],
                            isSerialized         = def[ProductDefinitions.isSerialized],
                            totalQuantityInStock = totalQty
                        )
                    } else null
                }
        }
}
