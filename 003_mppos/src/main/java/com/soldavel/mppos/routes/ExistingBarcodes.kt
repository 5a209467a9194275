/*
 * Looks up which of a product definition's barcodes already exist in the barcode table and returns
 * the matching barcode strings.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.database.tables.ProductBarcodes
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.selectAll

fun existingBarcodes(product: ProductDefinition): List<String> {
    return ProductBarcodes.selectAll()
        .where { ProductBarcodes.barcode inList product.barcodes }
        .map { it[ProductBarcodes.barcode] }
}
