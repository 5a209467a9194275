/*
 * Names the stock item being replaced and the serials of its new device; posted by
 * ProductApi.replaceDevice.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ReplacementRequest(
    val oldItemId: Int,
    val newSerialNumber: String,
    val newSerialNumber2: String? = null,
    val notes: String? = null
)
