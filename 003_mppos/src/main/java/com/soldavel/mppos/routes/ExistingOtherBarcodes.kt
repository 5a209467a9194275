/*
 * Returns those of a product's barcodes that the barcode table already assigns to some product
 * other than the given id.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.database.tables.ProductBarcodes
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.neq
import org.jetbrains.exposed.v1.jdbc.selectAll

fun existingOtherBarcodes(product: ProductDefinition, id: Int): List<String> {
    return ProductBarcodes.selectAll()
        .where {
            (ProductBarcodes.barcode inList product.barcodes) and
                    (ProductBarcodes.productId neq id)
        }
        .map { it[ProductBarcodes.barcode] }
}
