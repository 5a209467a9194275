/*
 * Finds products whose in-stock quantity is at or below their own low-stock threshold. A left join
 * sums the IN_STOCK quantities of each product. Each grouped row then triggers a lookup of that
 * product's definition row, which supplies the threshold and the fields copied into each
 * InventorySummary.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.InventorySummary
import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.sum
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * One extra ProductDefinitions query runs for each grouped product, so the number of queries grows
 * with the size of the catalogue.
 */
suspend fun loadLowStockSummaries(): List<InventorySummary> {
    // Every product is joined with its IN_STOCK items only, so a product with none left sums to
    // null, counts as 0 and is reported as low.
    return ProductDefinitions.join(StockItems, JoinType.LEFT, ProductDefinitions.id, StockItems.productId) { StockItems.status eq "IN_STOCK" }
        .select(ProductDefinitions.id, StockItems.quantity.sum())
        .groupBy(ProductDefinitions.id)
        .mapNotNull { row ->
            val pid      = row[ProductDefinitions.id].toInt()
            val totalQty = row[StockItems.quantity.sum()] ?: 0
            // singleOrNull yields null when the id matches no row or more than one, and mapNotNull
            // then drops that product.
            ProductDefinitions.selectAll()
                .where { ProductDefinitions.id eq pid }
                .singleOrNull()
                ?.let { def ->
                    val threshold = def[ProductDefinitions.lowStockThreshold].toInt()
                    // The comparison is inclusive: with a threshold of 5, totals of 0 through 5
                    // are reported and 6 is not. A product above its threshold yields null and is
                    // dropped.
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
