/*
 * A supplier ledger entry: a purchase owed, or a payment made.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class TransactionType { PURCHASE, PAYMENT }
