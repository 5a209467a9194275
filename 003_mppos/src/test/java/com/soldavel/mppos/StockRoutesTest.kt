/*
 * Exercises the product, stock, purchase, supplier, expense and maintenance routes through the
 * test server using one generic request helper. jsonCall picks the HTTP verb from a string and
 * attaches the token, and newProduct posts a product and decodes the saved copy. statementTotal
 * folds a contact's transactions into a signed sum, so a statement can be compared with the
 * reported balance. Each test tags its names, barcodes and serials with tag(), so repeated runs
 * against the shared database do not collide.
 */
package com.soldavel.mppos

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

suspend fun HttpClient.jsonCall(method: String, path: String, token: String, body: Any? = null): HttpResponse {
    // The content type and body are attached only when a body is given, so bodiless calls send the
    // token alone.
    val build: io.ktor.client.request.HttpRequestBuilder.() -> Unit = {
        bearerAuth(token)
        if (body != null) { contentType(ContentType.Application.Json); setBody(body) }
    }
    // Any method other than POST, PUT or DELETE is sent as GET.
    return when (method) {
        "POST" -> post(path, build)
        "PUT" -> put(path, build)
        "DELETE" -> delete(path, build)
        else -> get(path, build)
    }
}

private suspend fun HttpClient.newProduct(token: String, product: ProductDefinition): ProductDefinition =
    jsonCall("POST", "/api/products", token, product).body()

/** Signed sum of a statement: sales and purchases raise the balance, the rest lower it. */
fun statementTotal(txs: List<FinancialTransaction>) = txs.sumOf {
    // For example, a PURCHASE of 600 followed by entries of 200 and 150 of any other type totals
    // 600 - 200 - 150 = 250.
    val a = it.amount.toDouble()
    if (it.type == FinancialTransactionType.SALE || it.type == FinancialTransactionType.PURCHASE) a else -a
}.toFloat()

class StockRoutesTest {
    private fun tag() = System.nanoTime().toString()

    @Test
    fun productWithBarcodesAndDuplicateBarcodeRefused() = serverTest { client ->
        val token = client.login()
        val t = tag()
        val product = client.newProduct(token, ProductDefinition(name = "Phone $t", barcodes = listOf("A$t", "B$t"), isSerialized = true))
        // The barcodes are sorted before comparing, so the order the server returns them in does
        // not matter.
        assertEquals(listOf("A$t", "B$t"), client.jsonCall("GET", "/api/products/${product.id}", token).body<ProductDefinition>().barcodes.sorted())
        // The search matches by the second barcode, and single also proves that no other product
        // matches it.
        assertEquals(product.id, client.jsonCall("GET", "/api/products?q=B$t", token).body<List<ProductDefinition>>().single().id)
        // The new product reuses a barcode that is already taken, which the server refuses with
        // 400.
        val clash = client.jsonCall("POST", "/api/products", token, ProductDefinition(name = "Other $t", barcodes = listOf("B$t")))
        assertEquals(HttpStatusCode.BadRequest, clash.status)
    }

    @Test
    fun batchFromSupplierWithPartPaidAndChequeThenPayment() = serverTest { client ->
        val token = client.login()
        val t = tag()
        val product = client.newProduct(token, ProductDefinition(name = "Batch $t", isSerialized = true))
        val supplier: Contact = client.jsonCall("POST", "/api/contacts", token, Contact(name = "Supplier $t", type = ContactType.SUPPLIER)).body()
        val bank: Bank = client.jsonCall("POST", "/api/banks", token, Bank(0, "Bank $t")).body()
        // Two devices at 300 each make a purchase of 600 from the supplier.
        val items = listOf("1$t", "2$t").map { StockItem(productId = product.id, supplierId = supplier.id, serialNumber = it, costPrice = 300f) }
        val cheque = Cheque(chequeNumber = "C$t", bankId = bank.id, amount = 150f, dueDate = 1L, type = ChequeType.OUTGOING)
        // Of the 600, 200 is paid now and 150 by an outgoing cheque, leaving 600 - 200 - 150 = 250
        // owed.
        val batch = client.jsonCall("POST", "/api/inventory/batch", token, BatchStockRequest(items, amountPaid = 200f, cheques = listOf(cheque)))
        assertEquals(HttpStatusCode.Created, batch.status)
        assertEquals(2, client.jsonCall("GET", "/api/inventory/${product.id}", token).body<List<StockItem>>().size)

        // The type filter is given in lower case here and still selects the supplier.
        suspend fun balance() = client.jsonCall("GET", "/api/contacts/balances?type=supplier", token)
            .body<List<ContactBalance>>().single { it.contact.id == supplier.id }
        suspend fun statement() = client.jsonCall("GET", "/api/contacts/${supplier.id}/transactions", token).body<List<FinancialTransaction>>()
        assertEquals(250f, balance().balance)
        // The statement's signed sum must agree with the balance route.
        assertEquals(250f, statementTotal(statement()))

        // A duplicate IMEI refuses the whole batch and writes nothing.
        val dup = client.jsonCall("POST", "/api/inventory/batch", token, BatchStockRequest(listOf(items[0].copy(serialNumber = "3$t", serialNumber2 = "2$t"))))
        // The clash is in serialNumber2, which repeats the second device of the first batch while
        // serialNumber itself is new.
        assertEquals(HttpStatusCode.InternalServerError, dup.status)
        assertEquals(250f, balance().balance)

        // Paying 50 lowers the amount owed from 250 to 200, in both the balance and the statement.
        val pay = client.jsonCall("POST", "/api/suppliers/payment", token, SupplierTransaction(supplierId = supplier.id, amount = 50f))
        assertEquals(HttpStatusCode.Created, pay.status)
        assertEquals(200f, balance().balance)
        assertEquals(200f, statementTotal(statement()))
    }

    @Test
    fun stockOutStatusAndLowStock() = serverTest { client ->
        val token = client.login()
        val product = client.newProduct(token, ProductDefinition(name = "Cable ${tag()}", lowStockThreshold = 5))
        // Three units against a threshold of 5 put the product on the low-stock list.
        val item: StockItem = client.jsonCall("POST", "/api/inventory", token, StockItem(productId = product.id, quantity = 3)).body()
        val low = client.jsonCall("GET", "/api/inventory/low-stock", token).body<List<InventorySummary>>()
        assertEquals(3, low.single { it.productId == product.id }.totalQuantityInStock)

        // Marking the row DAMAGED takes it out of stock, and its notes are saved with an
        // "[Adjustment]: " prefix.
        val out = client.jsonCall("PUT", "/api/inventory/item/${item.id}/status?status=DAMAGED&notes=broken", token)
        assertEquals(HttpStatusCode.OK, out.status)
        val after: StockItem = client.jsonCall("GET", "/api/inventory/item/${item.id}", token).body()
        assertEquals(ItemStatus.DAMAGED, after.status)
        assertEquals("[Adjustment]: broken", after.notes)
        val empty = client.jsonCall("GET", "/api/inventory/low-stock", token).body<List<InventorySummary>>()
        // The product stays on the low-stock list, now with 0 in stock.
        assertEquals(0, empty.single { it.productId == product.id }.totalQuantityInStock)
        // A non-numeric product id is refused with 400.
        assertEquals(HttpStatusCode.BadRequest, client.jsonCall("GET", "/api/inventory/x", token).status)
    }

    @Test
    fun deviceHistoryAndReplacement() = serverTest { client ->
        val token = client.login()
        val t = tag()
        val product = client.newProduct(token, ProductDefinition(name = "Device $t", isSerialized = true))
        val old: StockItem = client.jsonCall("POST", "/api/inventory", token, StockItem(productId = product.id, serialNumber = "O$t")).body()
        // A device that has never been sold reports the history status "Not Sold".
        assertEquals("Not Sold", client.jsonCall("GET", "/api/device-history/O$t", token).body<DeviceHistory>().historyStatus)

        // Replacing moves the old device to a new serial. The old history then points to the new
        // item, and the new item's history and notes point back to the old one.
        val replace = client.jsonCall("POST", "/api/inventory/replace", token, ReplacementRequest(old.id, "N$t"))
        assertEquals(HttpStatusCode.Created, replace.status)
        val oldHistory: DeviceHistory = client.jsonCall("GET", "/api/device-history/O$t", token).body()
        assertEquals("Replaced (Transfered to New SN)", oldHistory.historyStatus)
        assertEquals("N$t", oldHistory.replacedTo?.serialNumber)
        val newHistory: DeviceHistory = client.jsonCall("GET", "/api/device-history/N$t", token).body()
        assertEquals(old.id, newHistory.replacedFrom?.id)
        assertEquals("Replacement for SN: O$t. ", newHistory.item.notes)

        // Repeating the same replacement is refused with 500.
        val again = client.jsonCall("POST", "/api/inventory/replace", token, ReplacementRequest(old.id, "N$t"))
        assertEquals(HttpStatusCode.InternalServerError, again.status)
    }

    @Test
    fun expenseAddedListedAndDeleted() = serverTest { client ->
        val token = client.login()
        // Takes whichever category comes first, so at least one must already exist.
        val category = client.jsonCall("GET", "/api/expenses/categories", token).body<List<ExpenseCategory>>().first()
        val added = client.jsonCall("POST", "/api/expenses", token, Expense(amount = 42f, categoryId = category.id, description = "Tea ${tag()}"))
        assertEquals(HttpStatusCode.Created, added.status)
        val id = added.body<Expense>().id
        val listed = client.jsonCall("GET", "/api/expenses", token).body<List<Expense>>().single { it.id == id }
        // The listed expense carries the category's name, resolved from its id.
        assertEquals(category.name, listed.categoryName)
        assertEquals(HttpStatusCode.OK, client.jsonCall("DELETE", "/api/expenses/$id", token).status)
        assertTrue(client.jsonCall("GET", "/api/expenses", token).body<List<Expense>>().none { it.id == id })
    }

    @Test
    fun maintenanceTicketThroughItsStatuses() = serverTest { client ->
        val token = client.login()
        val center: MaintenanceCenter = client.jsonCall("POST", "/api/maintenance/centers", token, MaintenanceCenter(name = "Lab ${tag()}")).body()
        // The ticket is an EXTERNAL repair tied to the new center, and the server assigns its
        // number.
        val ticket: MaintenanceTicket = client.jsonCall("POST", "/api/maintenance/tickets", token,
            MaintenanceTicket(customerName = "Sam", externalCenterId = center.id, repairType = MaintenanceRepairType.EXTERNAL)).body()
        assertTrue(ticket.ticketNumber.startsWith("M-"))

        // The status change is sent as a JSON object of string fields, so the prices travel as
        // text.
        suspend fun move(body: Map<String, String>) = client.jsonCall("PUT", "/api/maintenance/tickets/${ticket.id}/status", token, body).status
        suspend fun current() = client.jsonCall("GET", "/api/maintenance/tickets", token).body<List<MaintenanceTicket>>().singleOrNull { it.id == ticket.id }
        assertEquals(HttpStatusCode.OK, move(mapOf("status" to "IN_PROGRESS", "costPrice" to "30", "customerPrice" to "80")))
        // Profit is the customer price minus the cost: 80 - 30 = 50.
        assertEquals(50f, current()?.profit)
        // Only the customer price changes and the earlier cost of 30 is kept, so profit becomes
        // 100 - 30 = 70.
        assertEquals(HttpStatusCode.OK, move(mapOf("status" to "READY", "customerPrice" to "100")))
        // Status names are matched case-sensitively, and the refused lower-case move leaves the
        // ticket READY.
        assertEquals(HttpStatusCode.BadRequest, move(mapOf("status" to "ready")))
        val ready = current()!!
        assertEquals(MaintenanceStatus.READY, ready.status)
        assertEquals(70f, ready.profit)
        // The ticket list fills in the external center's name.
        assertEquals(center.name, ready.externalCenterName)

        assertEquals(HttpStatusCode.OK, client.jsonCall("DELETE", "/api/maintenance/tickets/${ticket.id}", token).status)
        // singleOrNull gives null once the ticket is gone from the list.
        assertNull(current())
        assertEquals(HttpStatusCode.OK, client.jsonCall("DELETE", "/api/maintenance/centers/${center.id}", token).status)
        assertTrue(client.jsonCall("GET", "/api/maintenance/centers", token).body<List<MaintenanceCenter>>().none { it.id == center.id })
    }
}
