package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class InventorySummary(
    val productId: Int,
    val productName: String,
    val brand: String? = null,
    val model: String? = null,
    val isSerialized: Boolean,
    val totalQuantityInStock: Int
)
