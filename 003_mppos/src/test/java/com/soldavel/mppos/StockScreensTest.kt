/*
 * Drives the stock screens' own action functions against a live server, with Compose mutable
 * states standing in for each screen's fields. Each test checks two things: the states the screen
 * would show, and what the server stored as read back through ProductApi. Each test logs in
 * through client() and creates its own products, contacts and banks, named with the per-instance
 * suffix t. The flows covered are product save and barcode lookup, a supplier purchase batch paid
 * by cash and cheque and then browsed, stock-in below a low-stock threshold, and stock-out with a
 * note.
 */
package com.soldavel.mppos

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.PendingBatchItem
import com.soldavel.mppos.ui.SaveProductAction
import com.soldavel.mppos.ui.StockAddCoroutine
import com.soldavel.mppos.ui.addBatchStockAndReset
import com.soldavel.mppos.ui.addNewContact
import com.soldavel.mppos.ui.browseOlderOrReset
import com.soldavel.mppos.ui.loadFirstPurchase
import com.soldavel.mppos.ui.loadProductsForBarcode
import com.soldavel.mppos.ui.searchStockOutItems
import com.soldavel.mppos.ui.stockOutSubmit
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The stock screens' own pieces, driven as the screens call them, against the live server. */
class StockScreensTest {
    /**
     * The suffix from System.nanoTime() keeps names, barcodes and serials unique, so repeated runs
     * against the same server database do not collide with earlier records.
     */
    private val t = System.nanoTime().toString()
    /**
     * A serial is "35", then the last 12 characters of t, then n. With t ending in 123456789012
     * and n = 1, this gives 351234567890121, 15 characters; a different n gives a different serial
     * within one test.
     */
    private fun imei(n: Int) = "35${t.takeLast(12)}$n"

    /**
     * The ProductApi is made first, then the live server is started and the admin account logged
     * in, so every test gets an authenticated client. The login runs blocking because this helper
     * is not suspending.
     */
    private fun client(): ProductApi = ProductApi().also {
        LiveServer.start()
        runBlocking { it.login(LoginRequest("admin", "123")) }
    }

    /** SaveProductAction with the AddProduct screen's states; returns the error shown, if any. */
    private suspend fun save(api: ProductApi, editing: ProductDefinition?, name: String, barcodes: List<String>, threshold: String = "0"): String? {
        val error = mutableStateOf<String?>(null)
        // loading starts true, as the screen sets it before saving, and the assertion after run()
        // expects the action to clear it whether the save succeeded or failed. A null error means
        // the save went through.
        val loading = mutableStateOf(true)
        // The barcodes are copied into a fresh state list, so the caller's list is not the one the
        // action works on.
        SaveProductAction(
            editing, mutableStateListOf<String>().apply { addAll(barcodes) }, api, {}, mutableStateOf(name), mutableStateOf("Brand"),
            mutableStateOf(""), mutableStateOf(null), mutableStateOf(false), mutableStateOf(true), mutableStateOf(threshold), error, loading
        ).run()
        assertFalse(loading.value)
        return error.value
    }

    @Test
    fun productWithTwoBarcodesFoundByOneThenEditedAndDuplicateBarcodeShown() = runBlocking {
        val api = client()
        assertNull(save(api, null, "Phone $t", listOf("A$t", "B$t")))

        val selected = mutableStateOf<ProductDefinition?>(null)
        val query = mutableStateOf("B$t")
        // Looking up by the second barcode alone is expected to select the product and clear the
        // search text, as the two assertions below check.
        loadProductsForBarcode(api, "B$t", selected, query, mutableStateOf(emptyList()), mutableStateOf(false))
        val found = selected.value!!
        assertEquals("Phone $t", found.name)
        assertEquals("", query.value)

        // Saving with found as the product being edited, and with its own barcodes, must not trip
        // the duplicate check. The threshold string "4" is expected back from the server as the
        // number 4.
        assertNull(save(api, found, "Phone $t v2", found.barcodes, threshold = "4"))
        assertEquals("Phone $t v2", api.getProduct(found.id).name)
        assertEquals(4, api.getProduct(found.id).lowStockThreshold)

        // A new product that reuses barcode A$t is refused, and the error names the clashing
        // barcode.
        assertEquals("Barcodes already exist: A$t", save(api, null, "Other $t", listOf("A$t")))
    }

    @Test
    fun supplierBatchWithPartPaidAndChequeThenBrowsedAndKnownImeiShown() = runBlocking {
        val api = client()
        val contacts = mutableStateOf<List<Contact>>(emptyList())
        val supplier = mutableStateOf<Contact?>(null)
        val contactQuery = mutableStateOf("")
        val dialog = mutableStateOf(true)
        // The dialog state starts open, and a successful add is expected to close it.
        addNewContact(api, mutableStateOf("Supplier $t"), mutableStateOf("0599"), mutableStateOf(""), mutableStateOf(ContactType.SUPPLIER), contacts, supplier, contactQuery, dialog)
        assertFalse(dialog.value)

        val phone = api.addProduct(ProductDefinition(name = "Device $t", isSerialized = true))
        val cable = api.addProduct(ProductDefinition(name = "Cable $t"))
        val bank = api.insertBank(Bank(0, "Bank $t"))
        // Batch value: two serialized phones at cost 400 make 800 and five cables at 10 make 50,
        // so the goods total 850.
        val lines = listOf(
            PendingBatchItem(phone, listOf(imei(1), imei(2)).map { StockItem(productId = phone.id, serialNumber = it, costPrice = 400f, sellingPrice = 500f) }, 800f),
            PendingBatchItem(cable, listOf(StockItem(productId = cable.id, quantity = 5, costPrice = 10f, sellingPrice = 15f)), 50f)
        )
        val batchItems = mutableStateListOf<PendingBatchItem>().apply { addAll(lines) }
        // Paid at submit: 300 in cash plus a 200 cheque on the test's bank, 500 in all.
        val cheques = mutableStateListOf(Cheque(chequeNumber = "C$t", bankId = bank.id, amount = 200f, dueDate = 0L))
        val amountPaid = mutableStateOf("300")
        val method = mutableStateOf(PaymentMethod.CASH)
        val serials = mutableStateListOf<ImeiGroup>()
        val browsing = mutableStateOf(false)
        val number = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val hasOlder = mutableStateOf(false)
        val product = mutableStateOf<ProductDefinition?>(null)
        // List(4) runs its lambda four times, so qty, unit, total and sell are four separate
        // states rather than one shared state.
        val (qty, unit, total, sell) = List(4) { mutableStateOf("") }
        val loading = mutableStateOf(true)
        var added = false
        // This is a local function so that the second submit below reuses exactly the same screen
        // states as the first.
        suspend fun submit() = addBatchStockAndReset(batchItems, cheques, api, { added = true }, supplier, amountPaid, method, serials, browsing, number, error, hasOlder, contactQuery, product, qty, unit, total, sell, loading)

        submit()
        assertNull(error.value)
        assertTrue(added && batchItems.isEmpty() && cheques.isEmpty() && supplier.value == null)
        // The supplier is expected to owe 350, which is the 850 of goods less 300 cash and the 200
        // cheque.
        assertEquals(350f, api.getContactBalances(ContactType.SUPPLIER).single { it.contact.name == "Supplier $t" }.balance)
        val summary = api.getInventorySummary()
        // A serialized product counts one unit per IMEI, giving two; the cable line counts its
        // quantity of 5.
        assertEquals(2, summary.single { it.productId == phone.id }.totalQuantityInStock)
        assertEquals(5, summary.single { it.productId == cable.id }.totalQuantityInStock)

        // Browsing opens the newest purchase (this one) read-only; stepping newer from it resets.
        val offset = mutableStateOf(0)
        // The contact list is refreshed from the server before browsing and passed to both browse
        // calls, which are expected to show the purchase's supplier by name.
        contacts.value = api.getContacts()
        loadFirstPurchase(batchItems, cheques, api, browsing, supplier, amountPaid, loading, offset, number, contacts, hasOlder, error, serials, contactQuery, method, product, qty, unit, total, sell)
        assertTrue(browsing.value && number.value!!.startsWith("PUR-"))
        assertEquals("Supplier $t", supplier.value?.name)
        // The stored purchase comes back in entry order: the phone line holds its two IMEI items
        // and the cable line its one item of quantity 5.
        assertEquals(listOf(2, 1), batchItems.map { it.items.size })
        // Only the cash part, 300, shows as the amount paid. Comparing as floats accepts either
        // "300" or "300.0".
        assertEquals(300f, amountPaid.value.toFloat())
        browseOlderOrReset(batchItems, cheques, api, browsing, supplier, amountPaid, loading, offset, number, contacts, hasOlder, error, serials, contactQuery, method, product, qty, unit, total, sell)
        assertFalse(browsing.value)
        assertTrue(batchItems.isEmpty())

        // The same IMEI again: the server's own message, and the batch stays on screen.
        supplier.value = contacts.value.single { it.name == "Supplier $t" }
        // The phone line goes back in with the same two IMEIs that are already in stock.
        batchItems.add(lines[0])
        // This is cleared so the assertion below can tell whether the success callback ran on the
        // second submit.
        added = false
        submit()
        assertEquals("IMEI ${imei(1)} or null already exists in the system!", error.value)
        assertFalse(added)
        // On a refused submit the line is kept, so nothing on screen is lost.
        assertEquals(1, batchItems.size)
    }

    @Test
    fun stockInUnderThresholdShowsInLowStock() = runBlocking {
        val api = client()
        // The threshold is 5 on a non-serialized product, so a stock of 2 must put it in the
        // low-stock list.
        val prod = api.addProduct(ProductDefinition(name = "Case $t", lowStockThreshold = 5))
        val message = mutableStateOf<Pair<String, Boolean>?>(null)
        val selected = mutableStateOf<ProductDefinition?>(prod)
        StockAddCoroutine(
            prod, mutableStateListOf(), "added", "error", mutableStateOf(ItemCondition.NEW), mutableStateOf("3"), mutableStateOf("8"),
            mutableStateOf(""), mutableStateOf("2"), api, message, selected, mutableStateOf(""), mutableStateOf(true)
        )()
        assertEquals("added" to true, message.value)
        assertNull(selected.value)
        assertEquals(2, api.getLowStock().single { it.productId == prod.id }.totalQuantityInStock)
    }

    @Test
    fun stockOutMovesItemOutWithItsNote() = runBlocking {
        val api = client()
        val prod = api.addProduct(ProductDefinition(name = "Tablet $t", isSerialized = true))
        api.addStockItem(StockItem(productId = prod.id, serialNumber = imei(7)))
        val query = mutableStateOf(imei(7))
        val results = mutableStateOf<List<StockItem>>(emptyList())
        val item = mutableStateOf<StockItem?>(null)
        val def = mutableStateOf<ProductDefinition?>(null)
        val message = mutableStateOf<Pair<String, Boolean>?>(null)
        val loading = mutableStateOf(false)
        // The two strings are the messages this search can report. A single match by IMEI is
        // expected to fill item and def, and the submit below relies on that through item.value!!.
        searchStockOutItems(api, "none", "failed", loading, query, results, item, def, message)
        assertEquals(prod.id, def.value?.id)

        // loading is raised before submitting, as the screen would do before running
        // stockOutSubmit.
        loading.value = true
        stockOutSubmit(api, item.value!!, "done", mutableStateOf(ItemStatus.DAMAGED), mutableStateOf("cracked $t"), message, item, results, query, loading)
        assertEquals("done" to true, message.value)
        assertNull(item.value)
        val stored = api.getStockItems(prod.id).single()
        assertEquals(ItemStatus.DAMAGED, stored.status)
        // The note is stored with the prefix "[Adjustment]: " in front of the text typed.
        assertEquals("[Adjustment]: cracked $t", stored.notes)
        // Once marked DAMAGED, the unit no longer turns up in an item search by its IMEI.
        assertTrue(api.searchItems(imei(7)).isEmpty())
    }
}
