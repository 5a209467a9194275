/*
 * Serializable request holding a day count and a nullable status, which defaults to ACTIVE when
 * omitted.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ExtendSubscriptionRequest(
    val addDays: Int,
    val newStatus: String? = "ACTIVE"
)
