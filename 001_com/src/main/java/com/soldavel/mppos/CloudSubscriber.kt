/*
 * Describes one subscriber as an immutable serializable record of store, contact, timing, status
 * and optional machine and tenant links.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding; all others are required.
 */
@Serializable
data class CloudSubscriber(
    val id: Int,
    val storeName: String,
    val username: String,
    val phone: String? = null,
    val email: String? = null,
    val trialStartAt: Long,
    val activatedAt: Long? = null,
    val durationDays: Int,
    val daysRemaining: Int,
    val status: String,
    val machineId: String? = null,
    val createdAt: Long,
    val tenantId: String? = null
)
