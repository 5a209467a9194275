/*
 * Writes a product definition and its barcodes inside the caller's Exposed transaction and returns
 * the generated product id.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.database.tables.ProductBarcodes
import com.soldavel.mppos.database.tables.ProductDefinitions
import org.jetbrains.exposed.v1.jdbc.insert

fun insertProduct(product: ProductDefinition): Int {
    // The definition row goes in first because each barcode row needs its generated id as
    // productId.
    val id = ProductDefinitions.insert { stmt ->
        stmt[name] = product.name
        stmt[brand] = product.brand
        stmt[model] = product.model
        // Copied as given; the null cases of categoryId, brand and model are stored as null.
        stmt[categoryId] = product.categoryId
        stmt[isSerialized] = product.isSerialized
        stmt[isActive] = product.isActive
        stmt[lowStockThreshold] = product.lowStockThreshold
    }[ProductDefinitions.id].toInt()

    // One row per barcode; an empty list leaves the new product with no barcodes.
    product.barcodes.forEach { bc ->
        ProductBarcodes.insert { stmt ->
            stmt[productId] = id
            stmt[barcode] = bc
        }
    }
    return id
}
