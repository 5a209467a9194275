package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * One stock row: a single device (serialNumber = IMEI 1, serialNumber2 = IMEI 2) or a quantity of
 * a non-serialized product.
 */
@Serializable
data class StockItem(
    val id: Int = 0,
    val productId: Int,
    val supplierId: Int? = null,
    val serialNumber: String? = null,
    val serialNumber2: String? = null,
    val quantity: Int = 1,
    val condition: ItemCondition = ItemCondition.NEW,
    val status: ItemStatus = ItemStatus.IN_STOCK,
    val costPrice: Float = 0f,
    val sellingPrice: Float = 0f,
    val notes: String? = null,
    val createdAt: Long = 0L,
    val replacedItemId: Int? = null,
    val purchaseId: Int? = null
)
