package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * The server fills id, dateTime, userId and the names; the client sends the rest.
 */
@Serializable
data class Expense(
    val id: Int = 0,
    val amount: Float,
    val categoryId: Int,
    val categoryName: String? = null,
    val dateTime: Long = 0L,
    val description: String = "",
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val userId: Int = 0,
    val userName: String? = null,
    val contactId: Int? = null,
    val contactName: String? = null
)
