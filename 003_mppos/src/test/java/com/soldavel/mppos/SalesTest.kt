/*
 * Drives the sales endpoints end to end on the shared test server. Each test creates its own
 * product, devices and contacts with time-based names, posts sales over HTTP, and then reads back
 * the invoice, the device statuses and the contact balances. The helpers build the fixtures:
 * devices creates a serialized product and one stock row per serial, contact writes a row straight
 * to the database, and sale assembles a SaleData whose invoice totals equal the sum of its line
 * prices. Every request carries the bearer token from login, so each test logs in first.
 */
package com.soldavel.mppos

import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.Contacts
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import org.jetbrains.exposed.v1.jdbc.insert
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SalesTest {
    /**
     * One builder lambda, carrying the token and the JSON body, serves both verbs, so PUT and POST
     * requests differ only in the method.
     */
    private suspend fun HttpClient.send(token: String, path: String, body: Any, put: Boolean = false): HttpResponse {
        val block: io.ktor.client.request.HttpRequestBuilder.() -> Unit = { bearerAuth(token); contentType(ContentType.Application.Json); setBody(body) }
        return if (put) put(path, block) else post(path, block)
    }

    /** A serialized product and one IN_STOCK device per serial; returns the product id and the stock ids. */
    private suspend fun HttpClient.devices(token: String, vararg serials: String): Pair<Int, List<Int>> {
        // The nanoTime suffix keeps product names distinct in the database shared by every test of
        // the run. With no serials, only the product is created and the id list is empty.
        val product: ProductDefinition = send(token, "/api/products", ProductDefinition(name = "Phone ${System.nanoTime()}", isSerialized = true)).body()
        return product.id to serials.map { send(token, "/api/inventory", StockItem(productId = product.id, serialNumber = it, costPrice = 80f)).body<StockItem>().id }
    }

    private suspend fun HttpClient.stock(token: String, id: Int): StockItem = get("/api/inventory/item/$id") { bearerAuth(token) }.body()

    /**
     * Skips the API and inserts the contact through DatabaseFactory.dbQuery, storing the type by
     * its enum name and returning the generated id.
     */
    private suspend fun contact(type: ContactType) = DatabaseFactory.dbQuery {
        Contacts.insert { it[name] = "C ${System.nanoTime()}"; it[Contacts.type] = type.name }[Contacts.id]
    }

    /**
     * Each pair is a stock id and its price, and every line gets quantity 1. For example, ids[0]
     * to 100f and ids[1] to 200f give two lines and an invoice whose total and final amount are
     * both 300. Payments and cheques default to empty, so a plain call records an unpaid sale.
     */
    private fun sale(productId: Int, customerId: Int?, vararg stock: Pair<Int, Float>, payments: List<InvoicePayment> = emptyList(), cheques: List<Cheque> = emptyList()) =
        SaleData(
            Invoice(invoiceNumber = "T-${System.nanoTime()}", totalAmount = stock.sumOf { it.second.toDouble() }.toFloat(),
                finalAmount = stock.sumOf { it.second.toDouble() }.toFloat(), contactId = customerId),
            stock.map { InvoiceItem(invoiceId = 0, productId = productId, stockItemId = it.first, quantity = 1, unitPrice = it.second, totalPrice = it.second) },
            cheques, payments
        )

    @Test
    fun invoiceWithTwoItemsSplitPaymentAndChequeIsSavedReadBackAndSold() = serverTest { client ->
        val token = client.login()
        val n = System.nanoTime()
        val (productId, ids) = client.devices(token, "A$n", "B$n")
        val customer = contact(ContactType.CUSTOMER)
        // The payments settle the sale exactly: 50 cash + 100 card + a 150 cheque = 300, the sum
        // of the two lines. That is why the customer's balance must end at 0.
        val data = sale(productId, customer, ids[0] to 100f, ids[1] to 200f,
            payments = listOf(InvoicePayment(amount = 50f, method = PaymentMethod.CASH), InvoicePayment(amount = 100f, method = PaymentMethod.CARD)),
            cheques = listOf(Cheque(chequeNumber = "CH$n", bankId = 1, amount = 150f, dueDate = 0L)))
        val created = client.send(token, "/api/sales", data)
        assertEquals(HttpStatusCode.Created, created.status)
        // The Created response's body is the new invoice id as plain text.
        val id = created.bodyAsText().toInt()

        val back: SaleData = client.get("/api/sales/$id") { bearerAuth(token) }.body()
        assertEquals(listOf(ids[0], ids[1]), back.items.map { it.stockItemId })
        assertEquals(listOf(PaymentMethod.CASH to 50f, PaymentMethod.CARD to 100f), back.payments.map { it.method to it.amount })
        // The cheque was sent without a type or contact, and it must come back as INCOMING against
        // the invoice's customer.
        assertEquals(ChequeType.INCOMING to customer, back.cheques.single().let { it.type to it.contactId })
        ids.forEach { assertEquals(ItemStatus.SOLD, client.stock(token, it).status) }
        // The first browse page returns the newest sale as a SaleData. Its X-Has-Older header must
        // read "true" exactly when the recent list holds more than this one invoice.
        val newest = client.get("/api/sales/browse?offset=0") { bearerAuth(token) }
        val recent: List<Invoice> = client.get("/api/sales/recent") { bearerAuth(token) }.body()
        assertEquals(listOf(id, id), listOf(newest.body<SaleData>().invoice.id, recent.first().id))
        assertEquals((recent.size > 1).toString(), newest.headers["X-Has-Older"])
        val balance = client.get("/api/contacts/balances?type=CUSTOMER") { bearerAuth(token) }.body<List<ContactBalance>>().single { it.contact.id == customer }
        assertEquals(0f, balance.balance)
    }

    @Test
    fun aSoldDeviceCannotBeSoldAgainAndTheRefusedSaleWritesNothing() = serverTest { client ->
        val token = client.login()
        val n = System.nanoTime()
        val (productId, ids) = client.devices(token, "S$n", "F$n")
        assertEquals(HttpStatusCode.Created, client.send(token, "/api/sales", sale(productId, null, ids[0] to 100f)).status)
        // The already sold device comes second, after a device still in stock. The later check
        // that ids[1] stays IN_STOCK therefore shows that the refusal undoes the whole sale rather
        // than stopping partway. The error body names the device by its serial.
        val refused = client.send(token, "/api/sales", sale(productId, null, ids[1] to 100f, ids[0] to 100f))
        assertEquals(HttpStatusCode.InternalServerError, refused.status)
        assertEquals("IMEI S$n is not in stock!", refused.bodyAsText())
        assertEquals(ItemStatus.IN_STOCK, client.stock(token, ids[1]).status)
    }

    @Test
    fun editingAnInvoicePutsTheOldDeviceBackAndSellsTheNewOne() = serverTest { client ->
        val token = client.login()
        val n = System.nanoTime()
        val (productId, ids) = client.devices(token, "E$n", "G$n")
        val id = client.send(token, "/api/sales", sale(productId, null, ids[0] to 100f)).bodyAsText().toInt()
        // The PUT replaces the invoice's lines. The dropped device returns to IN_STOCK, the new
        // one becomes SOLD, and the final amount follows the new price of 120.
        assertEquals(HttpStatusCode.OK, client.send(token, "/api/sales/$id?userId=1", sale(productId, null, ids[1] to 120f), put = true).status)
        assertEquals(ItemStatus.IN_STOCK, client.stock(token, ids[0]).status)
        assertEquals(ItemStatus.SOLD, client.stock(token, ids[1]).status)
        val back: SaleData = client.get("/api/sales/$id") { bearerAuth(token) }.body()
        assertEquals(listOf(ids[1]), back.items.map { it.stockItemId })
        assertEquals(120f, back.invoice.finalAmount)
    }

    @Test
    fun quickSaleRecordsTheBoughtDeviceAndTheInvoiceAndRefusesAKnownImei() = serverTest { client ->
        val token = client.login()
        val imei = "Q${System.nanoTime()}"
        // With no serials, only the serialized product is made; the device itself comes from the
        // quick sale request.
        val productId = client.devices(token).first
        val supplier = contact(ContactType.SUPPLIER)
        // One quick sale must leave four results: a SOLD stock row with this supplier, a purchase
        // batch holding the IMEI, a supplier balance of 400, and a sale paid with 500 in cash.
        val request = QuickSaleRequest(productId, imei, null, supplier, 400f, null, "Walk-in", 500f, 500f, PaymentMethod.CASH)
        val answer = client.send(token, "/api/sales/quick", request)
        assertEquals(HttpStatusCode.Created, answer.status)

        val sale: SaleData = client.get("/api/sales/${answer.bodyAsText().toInt()}") { bearerAuth(token) }.body()
        assertEquals(listOf(PaymentMethod.CASH to 500f), sale.payments.map { it.method to it.amount })
        val device = client.stock(token, sale.items.single().stockItemId!!)
        assertEquals(Triple(imei, supplier, ItemStatus.SOLD), Triple(device.serialNumber, device.supplierId, device.status))
        // The first purchases page is the newest batch, and it must hold exactly this IMEI.
        val purchase = client.get("/api/purchases/browse?offset=0") { bearerAuth(token) }
        assertEquals(listOf(imei), purchase.body<BatchStockRequest>().items.map { it.serialNumber })
        val owed = client.get("/api/contacts/balances?type=SUPPLIER") { bearerAuth(token) }.body<List<ContactBalance>>().single { it.contact.id == supplier }
        assertEquals(400f, owed.balance)

        // Resending the request reuses an IMEI that now exists, so the server answers 500 with an
        // "already exists" message.
        val again = client.send(token, "/api/sales/quick", request)
        assertEquals(HttpStatusCode.InternalServerError, again.status)
        assertTrue(again.bodyAsText().contains("already exists"))
    }

    @Test
    fun aReturnRestocksTheDeviceAndTheRefundLowersTheBalance() = serverTest { client ->
        val token = client.login()
        val (productId, ids) = client.devices(token, "R${System.nanoTime()}")
        val customer = contact(ContactType.CUSTOMER)
        val id = client.send(token, "/api/sales", sale(productId, customer, ids[0] to 300f)).bodyAsText().toInt()
        // The return names the invoice line by its id, so the line is read back from the saved
        // invoice first.
        val line = client.get("/api/sales/$id") { bearerAuth(token) }.body<SaleData>().items.single()

        // Returning the one unit with a 300 cash refund offsets the 300 sale. The customer's
        // balance goes back to 0 and the device to IN_STOCK.
        val returned = client.send(token, "/api/sales/return", ReturnInvoiceRequest(id, listOf(ReturnItemRequest(line.id, quantity = 1)), 300f, PaymentMethod.CASH))
        assertEquals(HttpStatusCode.Created, returned.status)
        assertEquals(ItemStatus.IN_STOCK, client.stock(token, ids[0]).status)
        val balance = client.get("/api/contacts/balances?type=CUSTOMER") { bearerAuth(token) }.body<List<ContactBalance>>().single { it.contact.id == customer }
        assertEquals(0f, balance.balance)
    }
}
