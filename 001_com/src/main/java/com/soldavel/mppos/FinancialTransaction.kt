package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * One line of a statement or report, newest first where lists are sorted.
 */
@Serializable
data class FinancialTransaction(
    val type: FinancialTransactionType,
    val amount: Float,
    val dateTime: Long,
    val description: String,
    val sourceId: Int? = null,
    val contactName: String? = null,
    val userName: String? = null,
    val paymentMethod: PaymentMethod? = null
)
