package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * expiryDate is "دائم" for a permanent licence.
 */
@Serializable
data class LicenseStatus(
    val isActivated: Boolean,
    val daysRemaining: Int,
    val expiryDate: String,
    val message: String? = null,
    val machineId: String = ""
)
