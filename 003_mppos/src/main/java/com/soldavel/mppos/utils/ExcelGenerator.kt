package com.soldavel.mppos.utils

import com.soldavel.mppos.Contact
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction

object ExcelGenerator {
    fun generateContactStatementExcel(contact: Contact, txs: List<FinancialTransaction>): ByteArray = TODO()

    fun generateDashboardExcel(report: DashboardReport, period: String): ByteArray = TODO()

    fun generateTransactionsExcel(txs: List<FinancialTransaction>): ByteArray = TODO()
}
