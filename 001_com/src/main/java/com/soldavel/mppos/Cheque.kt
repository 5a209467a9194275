/*
 * A cheque tied to a bank through bankId. A new one defaults to id 0, PENDING and INCOMING, with
 * contact and invoice links optional.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class Cheque(
    val id: Int = 0,
    val chequeNumber: String,
    val bankId: Int,
    val amount: Float,
    val dueDate: Long,
    val status: ChequeStatus = ChequeStatus.PENDING,
    val type: ChequeType = ChequeType.INCOMING,
    val contactId: Int? = null,
    val invoiceId: Int? = null,
    val notes: String? = null
)
