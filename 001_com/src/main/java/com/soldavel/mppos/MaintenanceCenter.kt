/*
 * An external repair center, with a balance, that a ticket's externalCenterId can refer to.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class MaintenanceCenter(
    val id: Int = 0,
    val name: String,
    val phone: String? = null,
    val address: String? = null,
    val notes: String? = null,
    val balance: Float = 0f
)
