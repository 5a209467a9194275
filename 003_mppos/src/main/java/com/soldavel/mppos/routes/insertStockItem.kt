/*
 * Adds one stock row and returns its generated id. When the item is marked serialized, it first
 * rejects any item whose serials match a serial already stored in either column.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.tables.StockItems

import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * When isSerialized is true, item.serialNumber must be non-null, or the !! in the lookup throws;
 * serialNumber2 is optional and its conditions collapse to Op.FALSE when absent.
 */
fun insertStockItem(isSerialized: Boolean, item: StockItem): Int {
    if (isSerialized) {
        // Either serial of the new item must not match either serial column of an existing item
        val existing = StockItems.selectAll().where { 
            (StockItems.serialNumber eq item.serialNumber!!) or
            (StockItems.serialNumber2 eq item.serialNumber!!) or
            (if (item.serialNumber2 != null) StockItems.serialNumber eq item.serialNumber2!! else Op.FALSE) or
            (if (item.serialNumber2 != null) StockItems.serialNumber2 eq item.serialNumber2!! else Op.FALSE)
        }.count()
        // One matching row across either serial column is enough to abort before anything is
        // inserted.
        if (existing > 0) throw Exception("IMEI already exists!")
    }
    
    val new = StockItems.insert { st ->
        st[productId] = item.productId
        st[supplierId] = item.supplierId
        st[serialNumber] = item.serialNumber
        st[serialNumber2] = item.serialNumber2
        // A serialized row always stores quantity 1, whatever item.quantity holds.
        st[quantity] = if (isSerialized) 1 else item.quantity
        // Condition and status enums are stored by their name strings.
        st[condition] = item.condition.name
        st[status] = item.status.name
        st[costPrice] = item.costPrice
        st[sellingPrice] = item.sellingPrice
        st[notes] = item.notes
        st[createdAt] = System.currentTimeMillis()
    }
    // Returns the id that the database generated for the new row.
    return new[StockItems.id]
}
