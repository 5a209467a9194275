/*
 * The store's profile and settings, read and written through the system store-info endpoint.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class StoreInfo(
    val name: String,
    val phone: String? = null,
    val address: String? = null,
    val email: String? = null,
    val logoUrl: String? = null,
    val notes: String? = null,
    val cloudUser: String? = null,
    val cloudPass: String? = null,
    val allowNegativeStock: Boolean = false
)
