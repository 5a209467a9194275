/*
 * Drives the screen functions of Sales, Quick sale, Returns and Warranty, feeding them plain
 * Compose state objects, then checks through ProductApi and the database what the server stored.
 * start signs in as admin before each test and moves user.home to a home folder under the working
 * directory, so the receipt is read from home/Downloads. restoreHome puts the previous value back
 * after each test. Helpers make fresh products, suppliers and quick sales with nanoTime names so
 * runs do not reuse names. chequeFromTheDialog fills the cheque dialog by clicking and typing.
 */
package com.soldavel.mppos

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.SalesReturns
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.CartItem
import com.soldavel.mppos.ui.ChequeEntryDialog
import com.soldavel.mppos.ui.PrintReceiptAction
import com.soldavel.mppos.ui.ReturnSubmit
import com.soldavel.mppos.ui.SalesScreenItemClick
import com.soldavel.mppos.ui.invoiceItemClick
import com.soldavel.mppos.ui.loadFirstInvoice
import com.soldavel.mppos.ui.quickSaleSubmit
import com.soldavel.mppos.ui.replaceWarrantyDevice
import com.soldavel.mppos.ui.runWarrantySearch
import com.soldavel.mppos.ui.saveInvoice
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * The Sales, Quick sale, Returns and Warranty screens' pieces, driven as the screens call them,
 * against the live server. The receipt lands in a Downloads folder under the test run.
 */
class SalesScreensTest {
    private val home = File("home").absoluteFile
    private var realHome: String? = null
    private val api = ProductApi()
    private lateinit var user: User

    @BeforeTest
    fun start() {
        LiveServer.start()
        // setProperty returns the previous value, which is kept in realHome for restoreHome.
        realHome = System.setProperty("user.home", home.path)
        // Headless mode lets AWT code run without a display.
        System.setProperty("java.awt.headless", "true")
        // The receipt is read back from home/Downloads, so the folder is created first.
        File(home, "Downloads").mkdirs()
        // user!! fails start if the login reply carries no user.
        user = runBlocking { api.login(LoginRequest("admin", "123")).user!! }
    }

    @AfterTest
    fun restoreHome() { realHome?.let { System.setProperty("user.home", it) } }

    private fun <T> state(value: T) = mutableStateOf(value)

    /**
     * Each product is serialized, so each of its stock items is told apart by its serial number,
     * as the tests rely on.
     */
    private suspend fun phone(n: Long) = api.addProduct(ProductDefinition(name = "Phone $n", isSerialized = true))

    /** Quick sale of a new device (walk-in, cash) through the screen's submit; the form states after it. */
    private suspend fun quickSale(imei: String, product: ProductDefinition, supplier: Contact) = object {
        // An anonymous object returned from a private function keeps its type, so callers can read
        // these states after submit.
        val imei1 = state(imei)
        val lastId = state<Int?>(null)
        val number = state<String?>(null)
        val error = state<String?>(null)
        val loading = state(true)
        // Only the states kept as fields are read afterwards. Every other form field gets a fresh
        // state, including the text amounts 400 and 500 and CASH as the payment method.
        suspend fun submit() = quickSaleSubmit(api, "sold", state(product), imei1, state(null), state(supplier), state("400"), state(null),
            state(""), "Walk-in", state("500"), state("500"), state(PaymentMethod.CASH), lastId, number, state(null), state(""),
            state(""), error, loading)
    }.also { it.submit() }

    private suspend fun supplier() = api.addContact(Contact(name = "Supplier ${System.nanoTime()}", type = ContactType.SUPPLIER))

    /** The cheque dialog as the Sales screen shows it, filled with a due date picked by mouse; what it confirms. */
    private fun chequeFromTheDialog(bank: Bank, number: String): List<Cheque> {
        // Stays empty if the dialog never confirms.
        var confirmed = emptyList<Cheque>()
        Ui { ChequeEntryDialog({}, { confirmed = it }) }.use { ui ->
            ui.await("the dialog") { "Cheques" in it }
            // Opens the bank menu; the bank the caller added must appear in it before it is
            // picked.
            ui.press("Bank")
            ui.await(bank.name) { bank.name in it }
            ui.click(bank.name)
            ui.await("the menu closed") { bank.name !in it }
            // Text fields are picked by index: 0 takes the cheque number and 1 takes the amount
            // 150.1.
            ui.type(0, number)
            ui.type(1, "150.1")
            ui.press("Due date")
            ui.await("the date picker") { "OK" in it }
            // Picks the day whose label starts with Today from the date picker.
            ui.click(ui.texts().first { it.startsWith("Today") })
            ui.click("OK")
            ui.await("the picker closed") { "OK" !in it }
            ui.click("Add cheque")
            // The confirm button's label shows the summed amount, which is 150.1 for the one
            // cheque.
            ui.await("the cheque's total") { "Confirm all (total 150.1)" in it }
            ui.click("Confirm all (total 150.1)")
        }
        return confirmed
    }

    @Test
    fun twoItemsWithASplitPaymentAndADialogsChequeAreSavedBrowsedBackAndTheReceiptListsThem() = runBlocking {
        val n = System.nanoTime()
        val product = phone(n)
        val devices = listOf("A$n", "B$n").map { api.addStockItem(StockItem(productId = product.id, serialNumber = it, sellingPrice = 150f)) }
        val cart = state(emptyList<CartItem>())
        val picker = state(true)
        // Each click adds a device to the cart, and after the clicks the picker is closed.
        devices.forEach { SalesScreenItemClick(it, product, cart, picker)() }
        assertEquals(false, picker.value)
        val customer = api.addContact(Contact(name = "Customer $n", type = ContactType.CUSTOMER))
        // The cheques the dialog confirmed become the Sales screen's cheque list.
        val cheques = mutableStateListOf(*chequeFromTheDialog(api.insertBank(Bank(0, "Bank $n")), "CH$n").toTypedArray())

        val lastId = state<Int?>(null); val error = state<String?>(null); val loading = state(true)
        // A split payment of 100 cash and 200 card, in addition to the cheque of 150.1.
        val payments = listOf(InvoicePayment(amount = 100f, method = PaymentMethod.CASH), InvoicePayment(amount = 200f, method = PaymentMethod.CARD))
        saveInvoice(api, Invoice(invoiceNumber = "INV-$n", totalAmount = 450f, finalAmount = 450f, sellerId = user.id, contactId = customer.id),
            cheques, payments, user, state(false), state(null), cart, lastId, state(""), state(null), state(""),
            state(""), state(""), state(""), state(""), state(null), error, state(null), loading)
        // After the save there is no error, the cart is empty, and lastId holds the new invoice's
        // id.
        assertNull(error.value)
        assertEquals(emptyList(), cart.value)
        val id = lastId.value!!
        devices.forEach { assertEquals(ItemStatus.SOLD, api.getStockItem(it.id).status) }
        // The cheque picked as Today is stored as midnight UTC of today's date, in epoch
        // milliseconds.
        val today = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        assertEquals(today, api.getSale(id)!!.cheques.single().dueDate)

        // The newest invoice, opened by the screen's "Older" button.
        val cash = state(""); val card = state(""); val number = state<String?>(null); val currentId = state<Int?>(null)
        // Loads the newest invoice into the form's states; it must be the one just saved, with its
        // items in the order they were added.
        loadFirstInvoice(api, mutableStateListOf(), state(false), state(false), mutableIntStateOf(5), currentId, number, state(emptyList()),
            state(null), state(""), state(""), cash, card, state(""), cart, state(false), error, state(null))
        assertEquals(Triple(id, "INV-$n", listOf("A$n", "B$n")), Triple(currentId.value, number.value, cart.value.map { it.serialNumber }))
        // The amounts come back as Float text, which gives 100.0 and 200.0.
        assertEquals("100.0" to "200.0", cash.value to card.value)

        PrintReceiptAction(api, id, error)()
        assertNull(error.value)
        // The receipt file is named after the invoice id, and the text of its first page is
        // extracted.
        val receipt = PdfTextExtractor(PdfReader(File(home, "Downloads/receipt_$id.pdf").readBytes())).getTextFromPage(1)
        // receipt is passed as the assertion message, so a failure shows the page's text.
        assertTrue(listOf("Customer $n", "CASH", "CARD", "CHEQUE CH$n").all { it in receipt }, receipt)
    }

    @Test
    fun quickSaleRecordsTheBoughtDeviceAndTheInvoiceAndAKnownImeiShowsTheServersError() = runBlocking {
        val imei = "Q${System.nanoTime()}"
        val supplier = supplier()
        val sale = quickSale(imei, phone(System.nanoTime()), supplier)
        // A successful submit clears the IMEI field and ends loading with no error.
        assertEquals(Triple(null, false, ""), Triple(sale.error.value, sale.loading.value, sale.imei1.value))

        val data = api.getSale(sale.lastId.value!!)!!
        assertEquals(data.invoice.invoiceNumber, sale.number.value)
        // The sale has one CASH payment of the full 500.
        assertEquals(listOf(PaymentMethod.CASH to 500f), data.payments.map { it.method to it.amount })
        val device = api.getStockItem(data.items.single().stockItemId!!)
        // The device was created with the entered IMEI and the chosen supplier, and it is already
        // marked as sold.
        assertEquals(Triple(imei, supplier.id, ItemStatus.SOLD), Triple(device.serialNumber, device.supplierId, device.status))

        val again = quickSale(imei, phone(System.nanoTime()), supplier)
        // The server's message is shown word for word, and the IMEI field keeps the entry so it
        // can be corrected.
        assertEquals("IMEI $imei or null already exists in the system!", again.error.value)
        assertEquals(imei, again.imei1.value)
    }

    @Test
    fun returnFoundByImeiRestocksTheDeviceAndRecordsTheRefund() = runBlocking {
        val imei = "R${System.nanoTime()}"
        val product = phone(System.nanoTime())
        quickSale(imei, product, supplier())
        // The sale is found again through the device's IMEI.
        val invoice = api.getSaleByImei(imei)!!.invoice

        // refund starts as x so that its reset to empty can be seen.
        val saleData = state<SaleData?>(null); val returnItems = mutableStateListOf<ReturnItemRequest>(); val refund = state("x")
        val names = state(emptyMap<Int, String>()); val serials = state(emptyMap<Int, String>())
        // coroutineScope waits for the load that is started in this scope.
        coroutineScope { invoiceItemClick(this, api, invoice, returnItems, saleData, refund, names, serials) }
        val data = saleData.value!!
        val line = data.items.single()
        // The name map is keyed by product id and the serial map by stock item id.
        assertEquals(product.name to imei, names.value[line.productId] to serials.value[line.stockItemId])
        assertEquals("", refund.value)

        // Returns one unit of the sold line with a refund of 500.
        returnItems.add(ReturnItemRequest(line.id, line.stockItemId, 1))
        refund.value = "500"
        val message = state<String?>(null); val recent = state(emptyList<Invoice>())
        coroutineScope {
            // ReturnSubmit is built first and then called with the scope.
            ReturnSubmit(data, returnItems, api, "returned", refund, state(PaymentMethod.CASH), state("faulty"), saleData, state(imei),
                message, this, recent, state(true))(this)
        }
        assertEquals("returned", message.value)
        // After the return, the sale is cleared from the form, the invoice is listed among recent
        // invoices, the device is back in stock, and exactly one return row exists for the
        // invoice, refunding 500.
        assertNull(saleData.value)
        assertTrue(recent.value.any { it.id == invoice.id })
        assertEquals(ItemStatus.IN_STOCK, api.getStockItem(line.stockItemId!!).status)
        val refunded = DatabaseFactory.dbQuery {
            SalesReturns.selectAll().where { SalesReturns.originalInvoiceId eq invoice.id }.single()[SalesReturns.totalRefunded]
        }
        assertEquals(500f, refunded)
    }

    @Test
    fun warrantySearchShowsTheSoldDeviceAndReplacementMovesItToTheNewImei() = runBlocking {
        val n = System.nanoTime()
        val sale = quickSale("W$n", phone(n), supplier())
        val serial = state("W$n"); val history = state<DeviceHistory?>(null); val error = state<String?>(null); val loading = state(false)
        // The search finds the device sold by the quick sale and links it to that sale's invoice.
        runWarrantySearch(api, "not found", serial, history, error, loading)
        assertEquals(Triple("W$n", sale.lastId.value, "Active"), history.value!!.let { Triple(it.item.serialNumber, it.saleInvoice?.id, it.historyStatus) })

        val dialog = state(history.value)
        // Reusing the current IMEI as the new one is refused, and the dialog stays open with the
        // same history.
        replaceWarrantyDevice(api, loading, dialog, state("W$n"), state(null), state("screen broken"), history, error)
        assertEquals("New IMEI already exists!", error.value)
        assertEquals(history.value, dialog.value)
        // A fresh IMEI succeeds: the dialog closes and the history shows the new serial, with the
        // old one recorded as the device it replaced.
        replaceWarrantyDevice(api, loading, dialog, state("N$n"), state(null), state("screen broken"), history, error)
        assertNull(dialog.value)
        assertEquals(Triple("N$n", "W$n", "Active (Replacement)"), history.value!!.let { Triple(it.item.serialNumber, it.replacedFrom?.serialNumber, it.historyStatus) })

        // An unknown serial gives the not-found text that the caller passed in.
        serial.value = "X$n"
        runWarrantySearch(api, "not found", serial, history, error, loading)
        assertEquals("not found", error.value)
    }
}
