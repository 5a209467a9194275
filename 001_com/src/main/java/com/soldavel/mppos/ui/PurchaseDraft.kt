/*
 * Holds an unfinished purchase: an optional contact, pending batches, the amount paid as unparsed
 * text, and cheques.
 */
package com.soldavel.mppos.ui

import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact

data class PurchaseDraft(
    val selectedContact: Contact?,
    val batchItems: List<PendingBatchItem>,
    val amountPaid: String,
    val chequeItems: List<Cheque>
)
