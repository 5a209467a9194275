package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Stored by constant name; every status but IN_STOCK takes the item out of stock.
 */
@Serializable
enum class ItemStatus { IN_STOCK, SOLD, RETURNED, DAMAGED, LOST }
