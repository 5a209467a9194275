package com.soldavel.mppos.utils

import com.soldavel.mppos.Contact
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.StoreInfo

object PdfGenerator {
    fun generateContactStatementPdf(contact: Contact, txs: List<FinancialTransaction>, storeInfo: StoreInfo): ByteArray = TODO()

    fun generateInvoiceReceiptPdf(invoice: Invoice, items: List<InvoiceItem>, productNames: Map<Int, String>, payments: List<InvoicePayment>, storeInfo: StoreInfo): ByteArray = TODO()

    fun generateDashboardPdf(report: DashboardReport, period: String, storeInfo: StoreInfo): ByteArray = TODO()

    fun generateTransactionsPdf(txs: List<FinancialTransaction>, startDate: Long, endDate: Long, storeInfo: StoreInfo): ByteArray = TODO()
}
