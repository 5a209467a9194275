package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Represents the financial balance for a contact
 */
@Serializable
data class ContactBalance(
    val contact: Contact,
    val totalInvoiced: Float,
    val totalPaid: Float,
    val balance: Float
)
