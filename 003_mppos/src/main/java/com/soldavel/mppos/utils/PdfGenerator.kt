package com.soldavel.mppos.utils

import com.soldavel.mppos.Contact
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.StoreInfo

object PdfGenerator {
    fun generateContactStatementPdf(contact: Contact, txs: List<FinancialTransaction>, storeInfo: StoreInfo): ByteArray = TODO()
}
