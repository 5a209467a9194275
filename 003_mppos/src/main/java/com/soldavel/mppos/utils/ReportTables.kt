package com.soldavel.mppos.utils

import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.FinancialTransactionType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One plain table of a report, the same for the PDF and the xlsx; a cell is a String, an Int or a Float.
 */
internal class ReportTable(val headers: List<String>, val rows: List<List<Any>>, val widths: FloatArray)

internal fun formatDateTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(millis))

internal fun contactLines(contact: Contact): List<String> =
    listOfNotNull("${contact.name} (${contact.type.name})", contact.phone, contact.idNumber)

internal fun statementTable(txs: List<FinancialTransaction>) = ReportTable(
    listOf("Date", "Type", "Description", "Method", "Amount"),
    txs.map { listOf(formatDateTime(it.dateTime), it.type.name, it.description, it.paymentMethod?.name ?: "", it.amount) },
    floatArrayOf(2.4f, 2.6f, 5f, 1.8f, 1.8f)
)

/**
 * Totals as contactBalances counts them: invoiced (sales and purchases less returns) and paid; for a
 * BOTH contact the supplier side is netted off the customer side. The statement's lines hold the
 * opening balance, so they add up to the balance.
 */
internal fun statementTotals(contact: Contact, txs: List<FinancialTransaction>): ReportTable {
    fun sum(vararg types: FinancialTransactionType) = txs.filter { it.type in types }.sumOf { it.amount.toDouble() }.toFloat()
    val supplierSign = if (contact.type == ContactType.BOTH) -1f else 1f
    val invoiced = sum(FinancialTransactionType.SALE) + supplierSign * sum(FinancialTransactionType.PURCHASE) - sum(FinancialTransactionType.RETURN)
    val paid = sum(FinancialTransactionType.CUSTOMER_PAYMENT) + supplierSign * sum(FinancialTransactionType.SUPPLIER_PAYMENT)
    return ReportTable(
        listOf("Total", "Amount"),
        listOf(listOf("Total invoiced", invoiced), listOf("Total paid", paid), listOf("Balance", invoiced - paid)),
        floatArrayOf(3f, 2f)
    )
}

internal fun dashboardSummary(report: DashboardReport): ReportTable {
    val rows = mutableListOf<List<Any>>(
        listOf("Total sales", report.totalSales),
        listOf("Total profit", report.totalProfit),
        listOf("Total expenses", report.totalExpenses),
        listOf("Invoices", report.totalInvoices),
        listOf("Cash sales", report.cashSales),
        listOf("Card sales", report.cardSales),
        listOf("Electronic sales", report.electronicSales),
        listOf("Cheque sales", report.chequeSales),
        listOf("Debt sales", report.debtSales),
        listOf("Low-stock products", report.lowStockCount)
    )
    if (report.topProducts.isNotEmpty()) rows.add(listOf("Top products", report.topProducts.joinToString(", ")))
    return ReportTable(listOf("Item", "Value"), rows, floatArrayOf(3f, 2f))
}

internal fun dailyMovementsTable(report: DashboardReport): ReportTable {
    val rows = report.dailyMovements.map { listOf<Any>(it.date, it.sales, it.expenses) } +
        listOf(listOf("Total", report.dailyMovements.sumOf { it.sales.toDouble() }.toFloat(), report.dailyMovements.sumOf { it.expenses.toDouble() }.toFloat()))
    return ReportTable(listOf("Date", "Sales", "Expenses"), rows, floatArrayOf(2f, 2f, 2f))
}

internal fun transactionsTable(txs: List<FinancialTransaction>) = ReportTable(
    listOf("Date", "Type", "Description", "Contact", "User", "Method", "Amount"),
    txs.map { listOf(formatDateTime(it.dateTime), it.type.name, it.description, it.contactName ?: "", it.userName ?: "", it.paymentMethod?.name ?: "", it.amount) },
    floatArrayOf(2.2f, 3f, 4.2f, 2.6f, 2.6f, 2f, 1.8f)
)

internal fun totalsByType(txs: List<FinancialTransaction>) = ReportTable(
    listOf("Type", "Count", "Total"),
    FinancialTransactionType.entries.mapNotNull { type ->
        val ofType = txs.filter { it.type == type }
        if (ofType.isEmpty()) null else listOf(type.name, ofType.size, ofType.sumOf { it.amount.toDouble() }.toFloat())
    },
    floatArrayOf(3f, 1.5f, 2f)
)
