/*
 * Serves report endpoints that return a dashboard summary or a date-bounded, merged list of
 * financial transactions as JSON, PDF or Excel. Each route first checks a permission, then
 * resolves which user's figures to include through reportUserId, and for transaction reports reads
 * a startDate/endDate window through dateRange. fetchTransactionsBlock runs inside dbQuery and
 * reads invoices with their payments and incoming cheques, sales returns, purchases, supplier
 * payments and expenses. It maps each row to a FinancialTransaction and returns them newest first,
 * and the same list feeds the JSON, PDF and Excel variants.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.FinancialTransactionType
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.Permission
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.ExpenseCategories
import com.soldavel.mppos.database.tables.Expenses
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.SalesReturns
import com.soldavel.mppos.database.tables.SupplierTransactions
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.utils.ExcelGenerator
import com.soldavel.mppos.utils.PdfGenerator
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.between
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Builds one flat list from five sources, each filtered by an inclusive SQL BETWEEN on its own
 * dateTime and, when filterUserId is set, by that source's user column. Must run inside a
 * transaction, which the routes supply through dbQuery.
 */
private suspend fun fetchTransactionsBlock(
    startDate: Long,
    endDate: Long,
    filterUserId: Int?
): List<FinancialTransaction> {
    // Shared accumulator: every section below appends to it in order, so equal timestamps keep the
    // order sales, returns, purchases, supplier payments, expenses.
    val transactions = mutableListOf<FinancialTransaction>()

    //  SALES & PAYMENTS
    var invConditions: Op<Boolean> = Invoices.dateTime.between(startDate, endDate)
    if (filterUserId != null) {
        // The sales filter is on the invoice's seller, not on who recorded each payment.
        invConditions = invConditions and (Invoices.sellerId eq filterUserId)
    }
    // LEFT joins keep invoices without a contact or seller, which is why the names below are read
    // with getOrNull.
    Invoices.join(Contacts, JoinType.LEFT, Invoices.contactId, Contacts.id)
        .join(Users, JoinType.LEFT, Invoices.sellerId, Users.id)
        .selectAll().where { invConditions }
        .forEach { invRow ->
            val invId = invRow[Invoices.id].toInt()
            val invoiceNum = invRow[Invoices.invoiceNumber]
            // Name precedence: the linked contact's name, then the name typed on the invoice, then
            // a fixed label.
            val contactName = invRow.getOrNull(Contacts.name) ?: invRow[Invoices.customerName] ?: "Walk-in Customer"
            val userName = invRow.getOrNull(Users.fullName) ?: "Unknown User"
            // Every payment and cheque row below carries the invoice's time, not its own.
            val invTime = invRow[Invoices.dateTime].toLong()

            // Runs one extra query per invoice, plus one for cheques. An invoice with no payment
            // or cheque rows adds nothing to the list, and a method string that does not match a
            // PaymentMethod constant is recorded as CASH.
            InvoicePayments.selectAll().where { InvoicePayments.invoiceId eq invId }.forEach { payRow ->
                val method = try { PaymentMethod.valueOf(payRow[InvoicePayments.method]) } catch (e: Exception) { PaymentMethod.CASH }
                // Each payment row becomes its own SALE, so an invoice paid in two methods shows
                // up as two entries with the same sourceId.
                transactions.add(FinancialTransaction(
                    type = FinancialTransactionType.SALE,
                    amount = payRow[InvoicePayments.amount].toFloat(),
                    dateTime = invTime,
                    description = "Inv #$invoiceNum (${method})",
                    sourceId = invId,
                    contactName = contactName,
                    userName = userName,
                    paymentMethod = method
                ))
            }

            // Only cheques typed INCOMING that are tied to this invoice count as sale income.
            Cheques.selectAll().where { (Cheques.invoiceId eq invId) and (Cheques.type eq "INCOMING") }.forEach { chkRow ->
                transactions.add(FinancialTransaction(
                    type = FinancialTransactionType.SALE,
                    amount = chkRow[Cheques.amount].toFloat(),
                    dateTime = invTime,
                    description = "Inv #$invoiceNum (CHEQUE: ${chkRow[Cheques.chequeNumber]})",
                    sourceId = invId,
                    contactName = contactName,
                    userName = userName,
                    paymentMethod = PaymentMethod.CHEQUE
                ))
            }
        }

    // SALES RETURNS / REFUNDS
    var retConditions: Op<Boolean> = SalesReturns.dateTime.between(startDate, endDate)
    if (filterUserId != null) {
        // Returns are filtered by the user who processed the return, which may differ from the
        // original invoice's seller.
        retConditions = retConditions and (SalesReturns.userId eq filterUserId)
    }
    // The INNER join to Invoices drops any return whose original invoice row is not found. The
    // refund method falls back to CASH when it cannot be parsed.
    SalesReturns.join(Invoices, JoinType.INNER, SalesReturns.originalInvoiceId, Invoices.id)
        .join(Users, JoinType.LEFT, SalesReturns.userId, Users.id)
        .selectAll().where { retConditions }
        .forEach { row ->
            transactions.add(FinancialTransaction(
                type = FinancialTransactionType.RETURN,
                amount = row[SalesReturns.totalRefunded].toFloat(),
                dateTime = row[SalesReturns.dateTime].toLong(),
                description = "Return RET #${row[SalesReturns.returnNumber]} for Inv #${row[Invoices.invoiceNumber]}",
                sourceId = row[SalesReturns.id],
                userName = row.getOrNull(Users.fullName),
                paymentMethod = try { PaymentMethod.valueOf(row[SalesReturns.paymentMethod]) } catch (e: Exception) { PaymentMethod.CASH }
            ))
        }

    // SUPPLIER PURCHASES & PAYMENTS
    var purchConditions: Op<Boolean> = Purchases.dateTime.between(startDate, endDate)
    if (filterUserId != null) {
        purchConditions = purchConditions and (Purchases.userId eq filterUserId)
    }
    // Each purchase is reported at its total amount and always with CASH as the method, regardless
    // of how it was paid.
    Purchases.join(Contacts, JoinType.LEFT, Purchases.supplierId, Contacts.id)
        .join(Users, JoinType.LEFT, Purchases.userId, Users.id)
        .selectAll().where { purchConditions }
        .forEach { row ->
            transactions.add(FinancialTransaction(
                type = FinancialTransactionType.PURCHASE,
                amount = row[Purchases.totalAmount].toFloat(),
                dateTime = row[Purchases.dateTime].toLong(),
                description = "Purchase #${row[Purchases.purchaseNumber]}",
                sourceId = row[Purchases.id],
                contactName = row.getOrNull(Contacts.name) ?: "Unknown Supplier",
                userName = row.getOrNull(Users.fullName),
                paymentMethod = PaymentMethod.CASH
            ))
        }

    // Only SupplierTransactions of type PAYMENT are included; every other type in that table is
    // left out of this report.
    var supPayConditions: Op<Boolean> = (SupplierTransactions.dateTime.between(startDate, endDate)) and (SupplierTransactions.type eq "PAYMENT")
    if (filterUserId != null) {
        supPayConditions = supPayConditions and (SupplierTransactions.userId eq filterUserId)
    }
    // When notes are null the description falls back to a fixed label, and an unparseable payment
    // method falls back to CASH.
    SupplierTransactions.join(Contacts, JoinType.LEFT, SupplierTransactions.supplierId, Contacts.id)
        .join(Users, JoinType.LEFT, SupplierTransactions.userId, Users.id)
        .selectAll().where { supPayConditions }
        .forEach { row ->
            transactions.add(FinancialTransaction(
                type = FinancialTransactionType.SUPPLIER_PAYMENT,
                amount = row[SupplierTransactions.amount].toFloat(),
                dateTime = row[SupplierTransactions.dateTime].toLong(),
                description = row[SupplierTransactions.notes] ?: "Supplier Payment",
                sourceId = row[SupplierTransactions.id],
                contactName = row.getOrNull(Contacts.name) ?: "Unknown Supplier",
                userName = row.getOrNull(Users.fullName),
                paymentMethod = try { PaymentMethod.valueOf(row[SupplierTransactions.paymentMethod]) } catch (e: Exception) { PaymentMethod.CASH }
            ))
        }

    // EXPENSES
    var expConditions: Op<Boolean> = Expenses.dateTime.between(startDate, endDate)
    if (filterUserId != null) {
        expConditions = expConditions and (Expenses.userId eq filterUserId)
    }
    // Unlike the other sections, both the category and the user join are INNER, so an expense
    // lacking a matching category or user row is silently omitted. The contact join stays LEFT.
    Expenses.join(ExpenseCategories, JoinType.INNER, Expenses.categoryId, ExpenseCategories.id)
        .join(Users, JoinType.INNER, Expenses.userId, Users.id)
        .join(Contacts, JoinType.LEFT, Expenses.contactId, Contacts.id)
        .selectAll().where { expConditions }
        .forEach { row ->
            val method = try { PaymentMethod.valueOf(row[Expenses.paymentMethod]) } catch (e: Exception) { PaymentMethod.CASH }
            // The description prefixes the category name in brackets, for example "[Rent] March
            // office".
            transactions.add(FinancialTransaction(
                type = FinancialTransactionType.EXPENSE,
                amount = row[Expenses.amount].toFloat(),
                dateTime = row[Expenses.dateTime].toLong(),
                description = "[${row[ExpenseCategories.name]}] ${row[Expenses.description]}",
                sourceId = row[Expenses.id],
                contactName = row.getOrNull(Contacts.name) ?: "Expense",
                userName = row[Users.fullName],
                paymentMethod = method
            ))
        }

    // sortedByDescending is stable, so entries sharing a timestamp keep the insertion order noted
    // above.
    return transactions.sortedByDescending { it.dateTime }
}

/**
 * MIME type for .xlsx workbooks, used by both Excel download routes.
 */
private val XLSX = ContentType("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet")

/**
 * The userId filter asked for; a caller without VIEW_REPORTS only ever gets their own figures.
 */
private suspend fun ApplicationCall.reportUserId(): Int? {
    // A missing or non-numeric userId parameter yields null, meaning all users.
    val asked = request.queryParameters["userId"]?.toIntOrNull()
    // Every route except /reports/dashboard already requires VIEW_REPORTS before calling this, so
    // only the dashboard route can reach the fallback below.
    if (checkPermission(Permission.VIEW_REPORTS)) return asked
    // Without a readable userId claim the filter becomes 0 rather than null, so the caller is
    // still restricted to one user id instead of seeing all figures.
    return principal<JWTPrincipal>()?.payload?.getClaim("userId")?.asInt() ?: 0
}

/**
 * Registers the six GET endpoints under /reports. Each one responds 403 and stops before touching
 * the database when the permission check fails.
 */
fun Route.reportRoutes() {
    get("/reports/dashboard") {
        // The JSON dashboard needs only VIEW_DASHBOARD, while its PDF and Excel exports below need
        // VIEW_REPORTS.
        if (!call.checkPermission(Permission.VIEW_DASHBOARD)) { call.respond(HttpStatusCode.Forbidden); return@get }
        // The period defaults to "today" when absent and is passed through unvalidated.
        val period = call.request.queryParameters["period"] ?: "today"
        call.respond(fetchDashboardReport(period, call.reportUserId()))
    }
    get("/reports/dashboard/pdf") {
        if (!call.checkPermission(Permission.VIEW_REPORTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val period = call.request.queryParameters["period"] ?: "today"
        val report = fetchDashboardReport(period, call.reportUserId())
        // The PDF variant also pulls store details through loadStoreInfo, which the Excel variant
        // does not use.
        call.respondBytes(PdfGenerator.generateDashboardPdf(report, period, loadStoreInfo()), ContentType.Application.Pdf)
    }
    get("/reports/dashboard/excel") {
        if (!call.checkPermission(Permission.VIEW_REPORTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val period = call.request.queryParameters["period"] ?: "today"
        val report = fetchDashboardReport(period, call.reportUserId())
        call.respondBytes(ExcelGenerator.generateDashboardExcel(report, period), XLSX)
    }

    get("/reports/transactions") {
        if (!call.checkPermission(Permission.VIEW_REPORTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        // Responds 400 when either date bound is missing or not a whole number.
        val (start, end) = call.dateRange() ?: run { call.respond(HttpStatusCode.BadRequest); return@get }
        val userId = call.reportUserId()
        // The query runs in its own dbQuery block and the resulting list is serialized directly as
        // the response.
        call.respond(dbQuery { fetchTransactionsBlock(start, end, userId) })
    }
    get("/reports/transactions/pdf") {
        if (!call.checkPermission(Permission.VIEW_REPORTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val (start, end) = call.dateRange() ?: run { call.respond(HttpStatusCode.BadRequest); return@get }
        val userId = call.reportUserId()
        val txs = dbQuery { fetchTransactionsBlock(start, end, userId) }
        // The raw start and end values are passed to the PDF generator along with the list.
        call.respondBytes(PdfGenerator.generateTransactionsPdf(txs, start, end, loadStoreInfo()), ContentType.Application.Pdf)
    }
    get("/reports/transactions/excel") {
        if (!call.checkPermission(Permission.VIEW_REPORTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val (start, end) = call.dateRange() ?: run { call.respond(HttpStatusCode.BadRequest); return@get }
        val userId = call.reportUserId()
        val txs = dbQuery { fetchTransactionsBlock(start, end, userId) }
        // The Excel variant receives only the transaction list, not the date bounds.
        call.respondBytes(ExcelGenerator.generateTransactionsExcel(txs), XLSX)
    }
}

/**
 * Both bounds are read as Long and returned unchecked. For example, startDate=500&endDate=100
 * passes here, but BETWEEN then matches no rows, and startDate=100&endDate=abc returns null.
 */
private fun ApplicationCall.dateRange(): Pair<Long, Long>? {
    val start = request.queryParameters["startDate"]?.toLongOrNull() ?: return null
    val end = request.queryParameters["endDate"]?.toLongOrNull() ?: return null
    return start to end
}
