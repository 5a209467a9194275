/*
 * One returned invoice line; stockItemId picks the exact serialized unit.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ReturnItemRequest(val invoiceItemId: Int, val stockItemId: Int? = null, val quantity: Int)
