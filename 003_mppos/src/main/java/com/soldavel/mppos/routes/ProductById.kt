/*
 * Looks up one product definition by id inside the caller's Exposed transaction and builds it
 * together with its barcodes. The barcodes are kept in a separate table keyed by product id. The
 * product query and the barcode query both run in that same transaction.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.database.tables.ProductBarcodes
import com.soldavel.mppos.database.tables.ProductDefinitions
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Returns null when no row has this id.
 */
fun Transaction.getProductById(id: Int): ProductDefinition? {
    return ProductDefinitions
        .selectAll()
        .where { ProductDefinitions.id eq id }
        .map { row ->
            val id = row[ProductDefinitions.id]
            // This is a second query for the matched row, and a product with no barcodes gets an
            // empty list.
            val barcodes = ProductBarcodes
                .selectAll()
                .where { ProductBarcodes.productId eq id }
                .map { it[ProductBarcodes.barcode] }
            ProductDefinition(
                id = row[ProductDefinitions.id],
                name = row[ProductDefinitions.name],
                barcodes = barcodes,
                brand = row[ProductDefinitions.brand],
                model = row[ProductDefinitions.model],
                categoryId = row[ProductDefinitions.categoryId],
                isSerialized = row[ProductDefinitions.isSerialized],
                isActive = row[ProductDefinitions.isActive],
                lowStockThreshold = row[ProductDefinitions.lowStockThreshold],
            )
        }.singleOrNull()
}
