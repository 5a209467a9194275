/*
 * Pairs a serializable Cheque with an optional bank name that defaults to null.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ChequeData(
    val cheque: Cheque,
    val bankName: String? = null
)
