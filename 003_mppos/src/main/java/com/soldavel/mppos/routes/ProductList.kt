/*
 * Lists product definitions, only active ones unless includeInactive is set, optionally narrowed
 * by a case-insensitive substring search over name, brand and barcode. The search first collects
 * the ids of products that own a matching barcode, then folds them into the main filter. Each
 * returned product then gets its own barcode query, so one searching call issues two queries plus
 * one per product.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.database.tables.ProductBarcodes
import com.soldavel.mppos.database.tables.ProductDefinitions
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.lowerCase
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.selectAll

fun Transaction.getProductList(includeInactive:Boolean, queryParam: String?): List<ProductDefinition> {
    // Op.TRUE gives the text filter something to be and-ed onto when inactive products are
    // included.
    var conditions : Op<Boolean> = when {
        !includeInactive -> ProductDefinitions.isActive  eq true
        else ->  Op.TRUE
    }
    // A null or blank query adds no text filter, so "  " lists every product the active check
    // allows.
    queryParam?.takeIf {  it.isNotBlank() }?.let { param ->
        val lowerQ = "%${param.lowercase()}%"
        val idsMatchingBCs = ProductBarcodes
            .selectAll()
            .where { ProductBarcodes.barcode.lowerCase() like lowerQ }
            .map { it[ProductBarcodes.productId] }
        conditions = conditions and
                (ProductDefinitions.name.lowerCase() like lowerQ or
                        (ProductDefinitions.brand.lowerCase() like lowerQ ) or
                        (ProductDefinitions.id inList idsMatchingBCs))
    }
    return ProductDefinitions
        .selectAll()
        .where {
            conditions
        }
        .map { row ->
            val productId = row[ProductDefinitions.id]
            val barcodes = ProductBarcodes
                .selectAll()
                .where { ProductBarcodes.productId eq productId }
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
        }
}
