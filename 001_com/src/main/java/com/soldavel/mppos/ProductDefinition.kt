/*
 * A catalogue product model sent to and from the server. It is aliased as Product for shorter use
 * elsewhere.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * A catalogue product. Serialized products are sold one by one by IMEI; the others by quantity.
 */
@Serializable
data class ProductDefinition(
    val id: Int = 0,
    val name: String,
    val barcodes: List<String> = emptyList(),
    val brand: String? = null,
    val model: String? = null,
    val categoryId: Int? = null,
    val isSerialized: Boolean = false,
    val isActive: Boolean = true,
    val lowStockThreshold: Int = 0
)

/**
 * Product and ProductDefinition are the same type under two names.
 */
typealias Product = ProductDefinition
