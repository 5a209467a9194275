/*
 * Overwrites a stored product's fields and its whole barcode set with those of the given
 * definition, keyed by id.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.database.tables.ProductBarcodes
import com.soldavel.mppos.database.tables.ProductDefinitions
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.update

fun updateProduct(product: ProductDefinition, id: Int) {
    // Only the row whose id matches is changed; an unknown id updates no row, yet the barcode
    // steps below still run for it.
    ProductDefinitions.update({ ProductDefinitions.id eq id }) { stmt ->
        stmt[name] = product.name
        stmt[brand] = product.brand
        stmt[model] = product.model
        stmt[categoryId] = product.categoryId
        stmt[isSerialized] = product.isSerialized
        stmt[isActive] = product.isActive
        stmt[lowStockThreshold] = product.lowStockThreshold
    }

    // Replace barcodes: delete old, insert new
    ProductBarcodes.deleteWhere { ProductBarcodes.productId eq id }
    // Each barcode becomes its own row, so an empty list leaves the product with none and a
    // repeated entry is inserted twice unless the table rejects it.
    product.barcodes.forEach { bc ->
        ProductBarcodes.insert { stmt ->
            stmt[productId] = id
            stmt[barcode] = bc
        }
    }
}
