/*
 * Finds in-stock items for one search string in three ways: an exact match on either serial
 * column, an exact barcode match on a product, and a case-insensitive substring match on product
 * name or brand. Serial hits are added first. Barcode and name hits are then merged into one
 * distinct list of product IDs, and each product becomes either its individual in-stock rows or
 * one summary row. The set matchedStockIds carries IDs from the serial stage into the per-product
 * stage. toStockItem maps a row to StockItem and uses defaults for status or condition strings it
 * cannot parse.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ItemCondition
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.tables.ProductBarcodes
import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.lowerCase
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Returns IN_STOCK items that match one of the following:
 *   1. IMEI / Serial Number → exact stock item
 *   2. Barcode / QR Code    → exact product → its stock items
 *   3. Product name / brand → matching products → their stock items
 *
 * Non-serialized products yield a single summary row with the total IN_STOCK quantity.
 * Each stock item appears at most once in the results.
 */
internal suspend fun searchStockItems(queryParam: String): List<StockItem> {
    // Results keep the order they were found in: serial hits first, then products in
    // matchedProductIds order.
    val finalResults = mutableListOf<StockItem>()
    // Only the serialized branch reads this set. Summary rows are never added to it.
    val matchedStockIds = mutableSetOf<Int>()

    // ── Rule 1: IMEI / Serial Number (most specific) ────────────────────────
    val byImei = StockItems.selectAll()
        .where {
            ((StockItems.serialNumber eq queryParam) or
                (StockItems.serialNumber2 eq queryParam)) and
                (StockItems.status eq "IN_STOCK")
        }
        .map { it.toStockItem().also { item -> matchedStockIds.add(item.id) } }
    finalResults.addAll(byImei)

    // ── Rules 2 & 3 ─────────────────────────────────────────────────────────
    // Collect all matching product IDs first (barcode hit + name hits)
    val matchedProductIds = run {
        // Rule 2: Barcode / QR Code → exact product
        val idsByBarcode = ProductBarcodes.selectAll()
            .where { ProductBarcodes.barcode eq queryParam }
            .map { it[ProductBarcodes.productId] }

        // Rule 3: Name (name or brand) → multiple products
        val normalizedQuery = queryParam.lowercase()
        // For example, "iPh" becomes "%iph%" and is compared against lowercased columns, so
        // "iPhone" matches. An empty query becomes "%%", which matches every product name.
        val q = "%$normalizedQuery%"
        // A product found by both barcode and name appears once after distinct(). Barcode IDs come
        // first.
        val idsByName = ProductDefinitions.selectAll()
            .where {
                (ProductDefinitions.name.lowerCase() like q) or
                    (ProductDefinitions.brand.lowerCase() like q)
            }
            .map { it[ProductDefinitions.id] }

        (idsByBarcode + idsByName).distinct()
    }

    // Each product costs one definition lookup plus one stock query, or two stock queries when it
    // is non-serialized.
    for (productId in matchedProductIds) {
        // An ID with no definition row is skipped rather than failing the search.
        val product = ProductDefinitions.selectAll()
            .where { ProductDefinitions.id eq productId }
            .singleOrNull() ?: continue

        // The isSerialized flag decides between listing every unit and collapsing the rows into
        // one quantity.
        if (product[ProductDefinitions.isSerialized]) {
            // Serialized: return every IN_STOCK item of this product
            val items = StockItems.selectAll()
                .where {
                    (StockItems.productId eq productId) and
                        (StockItems.status eq "IN_STOCK")
                }
                .map { it.toStockItem() }
                .filter { it.id !in matchedStockIds }  // skip already-added by IMEI

            // These are only rows not already returned by the serial stage, because of the filter
            // above.
            finalResults.addAll(items)
            // This records the IDs so later stages can check against them.
            items.forEach { matchedStockIds.add(it.id) }
        } else {
            // Non-serialized: one summary row based on the newest IN_STOCK entry
            val totalQty = StockItems.selectAll()
                .where {
                    (StockItems.productId eq productId) and
                        (StockItems.status eq "IN_STOCK")
                }
                .map { it[StockItems.quantity] }
                .sum()

            // Rows with quantities 3 and 2 give totalQty 5. With no in-stock rows the sum is 0 and
            // the product is left out.
            if (totalQty > 0) {
                // The newest in-stock row, ordered by createdAt descending, supplies the id,
                // prices, notes and condition of the summary row.
                val latest = StockItems.selectAll()
                    .where {
                        (StockItems.productId eq productId) and
                            (StockItems.status eq "IN_STOCK")
                    }
                    .orderBy(StockItems.createdAt, SortOrder.DESC)
                    .limit(1)
                    .singleOrNull()

                if (latest != null) {
                    // These are the same fallbacks as toStockItem: an unparseable condition
                    // becomes NEW and an unparseable status becomes IN_STOCK.
                    val condition = try { ItemCondition.valueOf(latest[StockItems.condition]) } catch (e: Exception) { ItemCondition.NEW }
                    val status = try { ItemStatus.valueOf(latest[StockItems.status]) } catch (e: Exception) { ItemStatus.IN_STOCK }
                    // The summary keeps the newest row's id, but its quantity is the total across
                    // all in-stock rows and its serial fields are null.
                    finalResults.add(
                        StockItem(
                            id             = latest[StockItems.id],
                            productId      = latest[StockItems.productId],
                            supplierId     = latest[StockItems.supplierId],
                            serialNumber   = null,
                            serialNumber2  = null,
                            quantity       = totalQty,
                            condition      = condition,
                            status         = status,
                            costPrice      = latest[StockItems.costPrice],
                            sellingPrice   = latest[StockItems.sellingPrice],
                            notes          = latest[StockItems.notes],
                            createdAt      = latest[StockItems.createdAt],
                            replacedItemId = latest[StockItems.replacedItemId],
                            purchaseId     = latest[StockItems.purchaseId]
                        )
                    )
                }
            }
        }
    }

    return finalResults
}

/**
 * The serial stage and the serialized branch both use this mapping. Every column is copied
 * unchanged except condition and status.
 */
internal fun ResultRow.toStockItem(): StockItem {
    // valueOf throws on a string that names no constant. The catch turns that into NEW instead of
    // failing the whole search.
    val condition = try { ItemCondition.valueOf(this[StockItems.condition]) } catch (e: Exception) { ItemCondition.NEW }
    val status = try { ItemStatus.valueOf(this[StockItems.status]) } catch (e: Exception) { ItemStatus.IN_STOCK }
    return StockItem(
        id           = this[StockItems.id],
        productId    = this[StockItems.productId],
        supplierId   = this[StockItems.supplierId],
        serialNumber  = this[StockItems.serialNumber],
        serialNumber2 = this[StockItems.serialNumber2],
        quantity      = this[StockItems.quantity],
        condition    = condition,
        status       = status,
        costPrice    = this[StockItems.costPrice],
        sellingPrice = this[StockItems.sellingPrice],
        notes        = this[StockItems.notes],
        createdAt    = this[StockItems.createdAt],
        replacedItemId = this[StockItems.replacedItemId],
        purchaseId     = this[StockItems.purchaseId]
    )
}
