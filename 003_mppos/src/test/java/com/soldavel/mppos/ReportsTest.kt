/*
 * Checks the report routes in JSON, PDF and Excel form, along with the contact statement files.
 * The top-level helpers are shared by the tests. insertInvoice writes a paid invoice straight into
 * the tables, and saveUser and userId reach users through the route and through the table.
 * xlsxRows and isPdfWithArabicFont read the returned files. Each test isolates its own rows in one
 * of three ways: by taking differences from an earlier reading, by using a date range no other
 * data reaches, or by creating fresh contacts whose balances follow from known amounts.
 */
package com.soldavel.mppos

import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.Users
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * An invoice of [amount] paid in one [method], inserted directly (the sales routes are not needed here).
 */
suspend fun insertInvoice(number: String, time: Long, sellerId: Int, amount: Float, method: PaymentMethod) = DatabaseFactory.dbQuery {
    // The invoice and its single payment are written in one dbQuery. The payment equals the whole
    // amount, so the invoice is fully paid in one method, and it has no contact.
    val invId = Invoices.insert {
        it[invoiceNumber] = number; it[dateTime] = time; it[totalAmount] = amount; it[finalAmount] = amount
        it[paymentMethod] = method.name; it[Invoices.sellerId] = sellerId
    } get Invoices.id
    InvoicePayments.insert { it[invoiceId] = invId; it[InvoicePayments.amount] = amount; it[InvoicePayments.method] = method.name }
    // The new invoice id is the result of the block.
    invId
}

/**
 * Posts the user as JSON under the given token and returns the saved user from the server's reply.
 */
suspend fun HttpClient.saveUser(token: String, user: User): User = post("/api/users") {
    bearerAuth(token); contentType(ContentType.Application.Json); setBody(user)
}.body()

/**
 * single throws unless exactly one user has this name.
 */
suspend fun userId(username: String) = DatabaseFactory.dbQuery { Users.selectAll().where { Users.username eq username }.single()[Users.id] }

/**
 * The cells of the first sheet, row by row, as text.
 */
fun xlsxRows(bytes: ByteArray): List<List<String>> = XSSFWorkbook(bytes.inputStream()).use { wb ->
    wb.getSheetAt(0).map { row -> row.map { it.toString() } }
}

/**
 * ISO_8859_1 maps each byte to exactly one char, so binary PDF bytes turn into text without
 * decoding errors. The result is true only for a PDF header together with the DejaVuSans font name
 * appearing somewhere in the bytes.
 */
fun isPdfWithArabicFont(bytes: ByteArray): Boolean {
    val text = String(bytes, Charsets.ISO_8859_1)
    return text.startsWith("%PDF") && text.contains("DejaVuSans")
}

class ReportsTest {
    private suspend fun HttpClient.dashboard(token: String, query: String): DashboardReport =
        get("/api/reports/dashboard?$query") { bearerAuth(token) }.body()

    @Test
    fun todaysReportAsJsonPdfAndXlsx() = serverTest { client ->
        val token = client.login()
        // A reading taken before the inserts, so only differences are asserted and other data from
        // today does not matter.
        val before = client.dashboard(token, "period=today")
        insertInvoice("T-${System.nanoTime()}", System.currentTimeMillis(), userId("admin"), 100f, PaymentMethod.CASH)
        // The category is found by its name with first, which throws if the server has no such
        // category.
        val category = client.get("/api/expenses/categories") { bearerAuth(token) }.body<List<ExpenseCategory>>().first { it.name == "إيجار" }
        client.post("/api/expenses") {
            bearerAuth(token); contentType(ContentType.Application.Json)
            setBody(Expense(amount = 25f, categoryId = category.id, description = "إيجار المحل"))
        }

        val after = client.dashboard(token, "period=today")
        // Cash sales must grow by 100 and expenses by 25, each within 0.01 to allow for float
        // rounding.
        assertEquals(100f, after.totalSales - before.totalSales, 0.01f)
        assertEquals(100f, after.cashSales - before.cashSales, 0.01f)
        assertEquals(25f, after.totalExpenses - before.totalExpenses, 0.01f)
        assertEquals(before.totalInvoices + 1, after.totalInvoices)

        val pdf = client.get("/api/reports/dashboard/pdf?period=today") { bearerAuth(token) }
        assertEquals(ContentType.Application.Pdf, pdf.contentType())
        assertTrue(isPdfWithArabicFont(pdf.readRawBytes()))
        // The Excel row whose first cell reads Total sales holds the figure in its second cell,
        // which is parsed from text to compare with the JSON value.
        val rows = xlsxRows(client.get("/api/reports/dashboard/excel?period=today") { bearerAuth(token) }.readRawBytes())
        assertEquals(after.totalSales.toDouble(), rows.first { it.firstOrNull() == "Total sales" }[1].toDouble(), 0.01)
    }

    @Test
    fun transactionsBetweenTwoDatesAsJsonPdfAndXlsx() = serverTest { client ->
        val token = client.login()
        // A day of its own, years back, so no other test's data falls in the range.
        val day = 946_684_800_000L + (System.nanoTime() % 4_000) * 86_400_000L
        val number = "R-${System.nanoTime()}"
        // The first invoice falls one hour into the day. The second falls at day + 86_400_000, one
        // millisecond past the range's end of day + 86_399_999, so only the CARD invoice of 40
        // must be listed.
        insertInvoice(number, day + 3_600_000, userId("admin"), 40f, PaymentMethod.CARD)
        insertInvoice("$number-late", day + 86_400_000, userId("admin"), 70f, PaymentMethod.CASH)
        val range = "startDate=$day&endDate=${day + 86_399_999}"

        val txs: List<FinancialTransaction> = client.get("/api/reports/transactions?$range") { bearerAuth(token) }.body()
        // The description carries the invoice number followed by the payment method in brackets.
        assertEquals(listOf("Inv #$number (CARD)"), txs.map { it.description })
        assertEquals(40f, txs.single().amount)

        assertTrue(isPdfWithArabicFont(client.get("/api/reports/transactions/pdf?$range") { bearerAuth(token) }.readRawBytes()))
        val rows = xlsxRows(client.get("/api/reports/transactions/excel?$range") { bearerAuth(token) }.readRawBytes())
        // The same description appears in the third cell of some row of the Excel file.
        assertTrue(rows.any { it.getOrNull(2) == "Inv #$number (CARD)" })
        // Leaving out endDate makes the route answer 400.
        assertEquals(HttpStatusCode.BadRequest, client.get("/api/reports/transactions?startDate=$day") { bearerAuth(token) }.status)
    }

    @Test
    fun aUserWithoutViewReportsSeesOnlyTheirOwnFigures() = serverTest { client ->
        val admin = client.login()
        val name = "seller${System.nanoTime()}"
        // The seller gets role USER and is given no permissions.
        client.saveUser(admin, User(username = name, password = "pw", fullName = "بائع", role = UserRole.USER))
        // An invoice by the admin dated today, so the admin's figures for today are not empty.
        insertInvoice("O-${System.nanoTime()}", System.currentTimeMillis(), userId("admin"), 10f, PaymentMethod.CASH)
        val seller = client.login(name, "pw")

        assertTrue(client.dashboard(admin, "period=today&userId=${userId("admin")}").totalInvoices > 0)
        // Asking for the admin's userId still gives the seller 0 invoices, so the figures are
        // limited to the seller's own whatever userId the query names.
        assertEquals(0, client.dashboard(seller, "period=today&userId=${userId("admin")}").totalInvoices)
        // The file export is refused outright to this user.
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/reports/dashboard/pdf?period=today") { bearerAuth(seller) }.status)
    }

    @Test
    fun contactStatementAsPdfAndXlsxAndABothContactsSidesNetOff() = serverTest { client ->
        val token = client.login()
        val supplierId = DatabaseFactory.dbQuery {
            // A supplier with an opening balance of 10 and a purchase of 300, both written
            // straight to the tables.
            val id = Contacts.insert { it[name] = "مورد ${System.nanoTime()}"; it[type] = "SUPPLIER"; it[openingBalance] = 10f } get Contacts.id
            Purchases.insert { it[purchaseNumber] = "P-$id"; it[dateTime] = System.currentTimeMillis(); it[Purchases.supplierId] = id; it[totalAmount] = 300f }
            id
        }
        // Paying 120 through the route should leave a balance of 10 + 300 − 120 = 190.
        client.post("/api/suppliers/payment") {
            bearerAuth(token); contentType(ContentType.Application.Json)
            setBody(SupplierTransaction(supplierId = supplierId, amount = 120f, notes = "دفعة"))
        }

        assertTrue(isPdfWithArabicFont(client.get("/api/contacts/$supplierId/statement/pdf") { bearerAuth(token) }.readRawBytes()))
        val rows = xlsxRows(client.get("/api/contacts/$supplierId/statement/excel") { bearerAuth(token) }.readRawBytes())
        // The payment's note appears in the third cell of some row.
        assertTrue(rows.any { it.getOrNull(2) == "دفعة" })
        assertEquals(190.0, rows.first { it.firstOrNull() == "Balance" }[1].toDouble(), 0.01)
        val balances: List<ContactBalance> = client.get("/api/contacts/balances?type=SUPPLIER") { bearerAuth(token) }.body()
        // The balances route agrees with the Balance row of the statement file.
        assertEquals(190f, balances.single { it.contact.id == supplierId }.balance, 0.01f)

        // A contact that is both: the 300 the shop owes it is netted off the 500 it owes.
        val bothId = DatabaseFactory.dbQuery {
            val id = Contacts.insert { it[name] = "Both ${System.nanoTime()}"; it[type] = "BOTH" } get Contacts.id
            Purchases.insert { it[purchaseNumber] = "P-$id"; it[dateTime] = System.currentTimeMillis(); it[Purchases.supplierId] = id; it[totalAmount] = 300f }
            // The DEBT invoice's contactId names the same row that the purchase names as supplier,
            // so both sides fall on one contact.
            Invoices.insert {
                it[invoiceNumber] = "INV-$id"; it[dateTime] = System.currentTimeMillis(); it[totalAmount] = 500f; it[finalAmount] = 500f
                it[paymentMethod] = "DEBT"; it[sellerId] = 1; it[contactId] = id
            }
            id
        }
        val bothRows = xlsxRows(client.get("/api/contacts/$bothId/statement/excel") { bearerAuth(token) }.readRawBytes())
        assertEquals(200.0, bothRows.first { it.firstOrNull() == "Balance" }[1].toDouble(), 0.01)
        val customers: List<ContactBalance> = client.get("/api/contacts/balances?type=CUSTOMER") { bearerAuth(token) }.body()
        // The BOTH contact is listed under CUSTOMER with the single netted figure of 200.
        assertEquals(200f, customers.single { it.contact.id == bothId }.balance, 0.01f)
    }
}
