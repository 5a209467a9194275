/*
 * A contact whose type marks it as customer, supplier or both. Only name and type are required,
 * and the opening balance defaults to zero.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class Contact(
    val id: Int = 0,
    val name: String,
    val phone: String? = null,
    val idNumber: String? = null,
    val type: ContactType,
    val notes: String? = null,
    val openingBalance: Float = 0f
)
