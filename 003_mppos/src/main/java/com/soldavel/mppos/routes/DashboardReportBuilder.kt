/*
 * Builds the dashboard summary for a time window and an optional user, reading invoices, returns
 * and expenses inside one dbQuery block. Invoices add to sales, the payment-method buckets, debt
 * and profit. Returns then subtract their refunds and reversed profit, and expenses add to the
 * expense total. All three passes share the running totals and a per-day map keyed by formatDate,
 * so each day's sales are net of returns. A separate grouped stock query counts low-stock products
 * with no time or user filter.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.DailyMovement
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.Expenses
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.database.tables.SalesReturnItems
import com.soldavel.mppos.database.tables.SalesReturns
import com.soldavel.mppos.database.tables.StockItems
import com.soldavel.mppos.formatDate
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.core.sum
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

suspend fun fetchDashboardReport(period: String, filterUserId: Int?): DashboardReport = dbQuery {
    val now = System.currentTimeMillis()
    // The windows are rolling, not calendar-based: "today" is the last 86,400,000 ms (24 h) and
    // "week" the last 7 × 24 h. Any other period string gives 0, which includes all records.
    val startTime = when (period) { "today" -> now - 86_400_000L; "week" -> now - 604_800_000L; else -> 0L }
    var totalSales = 0f; var totalProfit = 0f; var totalExpenses = 0f; var totalInvoices = 0
    var cashSales = 0f; var cardSales = 0f; var electronicSales = 0f; var chequeSales = 0f; var debtSales = 0f
    val dailyMovementsMap = mutableMapOf<String, DailyMovement>()

    val invoicesQuery = Invoices.selectAll().where {
        if (filterUserId != null) {
            (Invoices.dateTime greaterEq startTime) and (Invoices.sellerId eq filterUserId)
        } else {
            (Invoices.dateTime greaterEq startTime)
        }
    }
    // The count runs as its own query, and the loop below runs the same query again.
    totalInvoices = invoicesQuery.count().toInt()

    for (row in invoicesQuery) {
        val invId = row[Invoices.id].toInt()
        val amount = row[Invoices.finalAmount].toFloat()
        totalSales += amount
        val ts = row[Invoices.dateTime].toLong()
        // A day's bucket is created empty on first use, then replaced by a copy with the amount
        // added.
        val dateKey = formatDate(ts); val existingM = dailyMovementsMap.getOrPut(dateKey) { DailyMovement(dateKey, 0f, 0f) }; dailyMovementsMap[dateKey] = existingM.copy(sales = existingM.sales + amount)

        // Unknown payment methods are counted as cash
        val paidBefore = cashSales + cardSales + electronicSales
        for (pRow in InvoicePayments.selectAll().where { InvoicePayments.invoiceId eq invId }) {
            val pAmount = pRow[InvoicePayments.amount].toFloat()
            val method = try { PaymentMethod.valueOf(pRow[InvoicePayments.method]) } catch (e: Exception) { PaymentMethod.CASH }
            // Only CASH, CARD and ELECTRONIC feed the payment buckets; any other method value adds
            // nothing here.
            when (method) { PaymentMethod.CASH -> cashSales += pAmount; PaymentMethod.CARD -> cardSales += pAmount; PaymentMethod.ELECTRONIC -> electronicSales += pAmount; else -> {} }
        }
        // Only INCOMING cheques count, and an invoice with no cheques sums to 0.
        val chequeAmount = Cheques.selectAll().where { (Cheques.invoiceId eq invId) and (Cheques.type eq "INCOMING") }.map { it[Cheques.amount].toFloat() }.sum()
        chequeSales += chequeAmount

        val paidThisInv = cashSales + cardSales + electronicSales - paidBefore + chequeAmount
        // Any shortfall is counted as debt, while overpayment is ignored. For example, an amount
        // of 100 with 70 paid adds 30.
        if (amount > paidThisInv) debtSales += (amount - paidThisInv)

        for (rowItem in InvoiceItems.selectAll().where { InvoiceItems.invoiceId eq invId }) {
            val stockId = rowItem[InvoiceItems.stockItemId]
            // Items with no stock id, or whose stock row is missing, add no profit. Otherwise
            // profit is (unit price − cost) × quantity, so 12 − 9 at qty 2 adds 6.
            if (stockId != null) {
                val stockItem = StockItems.selectAll().where { StockItems.id eq stockId }.singleOrNull()
                if (stockItem != null) {
                    val qty = rowItem[InvoiceItems.quantity].toFloat()

                    totalProfit += (rowItem[InvoiceItems.unitPrice].toFloat() - stockItem[StockItems.costPrice].toFloat()) * qty
                }
            }
        }
    }

    // --- خصم المرتجعات من الإجماليات ---
    val returnsQuery = SalesReturns.selectAll().where {
        // Returns are filtered by the user who recorded them, whereas invoices are filtered by
        // seller.
        if (filterUserId != null) {
            (SalesReturns.dateTime greaterEq startTime) and (SalesReturns.userId eq filterUserId)
        } else {
            (SalesReturns.dateTime greaterEq startTime)
        }
    }
    for (retRow in returnsQuery) {
        val retId = retRow[SalesReturns.id].toInt()
        val refundAmount = retRow[SalesReturns.totalRefunded].toFloat()

        totalSales -= refundAmount

        val dateKey = formatDate(retRow[SalesReturns.dateTime].toLong())
        val existingM = dailyMovementsMap.getOrPut(dateKey) { DailyMovement(dateKey, 0f, 0f) }
        // A return dated on a day with no sales creates that day's bucket, whose sales then go
        // negative.
        dailyMovementsMap[dateKey] = existingM.copy(sales = existingM.sales - refundAmount)

        val method = try { PaymentMethod.valueOf(retRow[SalesReturns.paymentMethod]) } catch (e: Exception) { PaymentMethod.CASH }
        // A refund lowers only the bucket matching its method; an unparseable method is treated as
        // CASH.
        when (method) {
            PaymentMethod.CASH -> cashSales -= refundAmount
            PaymentMethod.DEBT -> debtSales -= refundAmount
            else -> {}
        }

        for (riRow in SalesReturnItems.selectAll().where { SalesReturnItems.returnId eq retId }) {
            // single() throws unless exactly one invoice item matches, which ends the whole report
            // with an exception.
            val riInvItem = InvoiceItems.selectAll().where { InvoiceItems.id eq riRow[SalesReturnItems.originalInvoiceItemId] }.single()
            val stockId = riInvItem[InvoiceItems.stockItemId]

            if (stockId != null) {
                val stockItem = StockItems.selectAll().where { StockItems.id eq stockId }.singleOrNull()
                if (stockItem != null) {
                    val returnedQty = riRow[SalesReturnItems.quantity].toFloat()
                    val itemUnitPrice = riInvItem[InvoiceItems.unitPrice].toFloat()

                    // The reversal uses the original sale's unit price but the stock row's current
                    // cost price.
                    totalProfit -= (itemUnitPrice - stockItem[StockItems.costPrice].toFloat()) * returnedQty
                }
            }
        }
    }

    val expensesQuery = Expenses.selectAll().where {
        if (filterUserId != null) {
            (Expenses.dateTime greaterEq startTime) and (Expenses.userId eq filterUserId)
        } else {
            (Expenses.dateTime greaterEq startTime)
        }
    }
    for (row in expensesQuery) {
        val amount = row[Expenses.amount].toFloat()
        totalExpenses += amount
        val dateKey = formatDate(row[Expenses.dateTime].toLong()); val existingM = dailyMovementsMap.getOrPut(dateKey) { DailyMovement(dateKey, 0f, 0f) }; dailyMovementsMap[dateKey] = existingM.copy(expenses = existingM.expenses + amount)
    }

    // Quantities of IN_STOCK rows are summed per product, and each product at or below its
    // threshold counts 1. Products with no IN_STOCK rows never appear, so they are not counted.
    val lowStockItems = StockItems.select(StockItems.productId, StockItems.quantity.sum()).where { StockItems.status eq "IN_STOCK" }.groupBy(StockItems.productId).mapNotNull { row ->
        val pid = row[StockItems.productId].toInt()
        // A null sum is read as 0, which always falls at or below any non-negative threshold.
        val qty = row[StockItems.quantity.sum()]?.toInt() ?: 0
        val pDef = ProductDefinitions.selectAll().where { ProductDefinitions.id eq pid }.singleOrNull()
        if (pDef != null && qty <= pDef[ProductDefinitions.lowStockThreshold]) 1 else null
    }.sum()

    DashboardReport(
        totalSales = totalSales,
        totalProfit = totalProfit,
        totalExpenses = totalExpenses,
        totalInvoices = totalInvoices,
        topProducts = emptyList(),
        cashSales = cashSales,
        cardSales = cardSales,
        electronicSales = electronicSales,
        chequeSales = chequeSales,
        debtSales = debtSales,
        lowStockCount = lowStockItems,
        dailyMovements = dailyMovementsMap.values.sortedBy { it.date }
    )
}
