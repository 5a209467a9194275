/*
 * Builds a plain-text summary of the stock and product tables from four separate queries: three
 * counts and a five-row sample.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * The caller must provide an Exposed transaction, because nothing here opens one.
 */
suspend fun buildDebugReport(): String {
    val totalStock = StockItems.selectAll().count()
    val totalProducts = ProductDefinitions.selectAll().count()

    // Only rows whose status exactly equals "IN_STOCK" are counted.
    val inStockCount = StockItems.selectAll()
        .where { StockItems.status eq "IN_STOCK" }
        .count()

    // No ordering is applied, so which five rows appear depends on the database.
    val sampleItems = StockItems.selectAll().limit(5).map { row ->
        "ID: ${row[StockItems.id]}, ProdID: ${row[StockItems.productId]}, Status: ${row[StockItems.status]}"
    }

    return """
            DEBUG REPORT:
            - Total Products: $totalProducts
            - Total Stock Items: $totalStock
            - Items with 'IN_STOCK' status: $inStockCount
            - Sample Items:
            ${sampleItems.joinToString("\n")}
            """.trimIndent()
}
