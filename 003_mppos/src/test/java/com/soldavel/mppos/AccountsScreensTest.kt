package com.soldavel.mppos

import androidx.compose.runtime.mutableStateOf
import com.soldavel.mppos.network.ExpenseApi
import com.soldavel.mppos.network.MaintenanceApi
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.AddCenterAction
import com.soldavel.mppos.ui.AddTicketAction
import com.soldavel.mppos.ui.ContactAccountsScreenPaymentSubmit
import com.soldavel.mppos.ui.ContactBalanceClick
import com.soldavel.mppos.ui.DeleteTicketClickAction
import com.soldavel.mppos.ui.UpdateTicketStatusAction
import com.soldavel.mppos.ui.addExpenseAndRefresh
import com.soldavel.mppos.ui.deleteCenterAndReload
import com.soldavel.mppos.ui.deleteContactAndRefresh
import com.soldavel.mppos.ui.exportContactStatement
import com.soldavel.mppos.ui.exportDashboardExcel
import com.soldavel.mppos.ui.exportDashboardPdf
import com.soldavel.mppos.ui.exportTransactionsExcel
import com.soldavel.mppos.ui.exportTransactionsPdf
import com.soldavel.mppos.ui.saveContactAndRefresh
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/**
 * The Accounts, Expenses, Reports and Maintenance screens' pieces, driven as the screens call them,
 * against the live server. Exports land in a Downloads folder under the test run.
 */
class AccountsScreensTest {
    private val home = File("home").absoluteFile
    private var realHome: String? = null

    @BeforeTest
    fun start() {
        LiveServer.start()
        realHome = System.setProperty("user.home", home.path)
        System.setProperty("java.awt.headless", "true")
        File(home, "Downloads").apply { deleteRecursively(); mkdirs() }
        runBlocking { ProductApi().login(LoginRequest("admin", "123")) }
    }

    @AfterTest
    fun restoreHome() { realHome?.let { System.setProperty("user.home", it) } }

    private fun download(name: String, magic: String): Boolean =
        File(home, "Downloads/$name").let { it.exists() && String(it.readBytes().copyOf(magic.length)) == magic }

    private fun <T> state(value: T) = mutableStateOf(value)

    @Test
    fun supplierPaymentLowersTheBalanceShowsInTheLedgerAndTheStatementDownloads() = runBlocking {
        val api = ProductApi()
        val name = "Supplier ${System.nanoTime()}"
        val tab = state(1); val balances = state(emptyList<ContactBalance>()); val loading = state(false)
        val adding = state(true); val dialog = state<Contact?>(null)
        coroutineScope {
            saveContactAndRefresh(null, api, state(name), state("059"), state(""), state(ContactType.SUPPLIER), state(""),
                state("500"), this, loading, tab, balances, adding, dialog)
        }
        assertEquals(false, adding.value)
        val item = balances.value.single { it.contact.name == name }
        assertEquals(500f, item.balance)

        val selected = state<ContactBalance?>(null); val txs = state(emptyList<FinancialTransaction>()); val open = state(false)
        coroutineScope { ContactBalanceClick(item, this, selected, api, txs, open)() }
        assertTrue(open.value)
        val voucher = state<ContactBalance?>(item)
        coroutineScope {
            ContactAccountsScreenPaymentSubmit(false, api, item, 200f, state(false), state("on account"), state(PaymentMethod.CASH),
                this, loading, tab, balances, open, selected, txs, voucher)()
        }
        assertNull(voucher.value)
        assertEquals(300f, selected.value?.balance)
        assertEquals(300f, balances.value.single { it.contact.id == item.contact.id }.balance)
        assertTrue(txs.value.any { it.type == FinancialTransactionType.SUPPLIER_PAYMENT && it.amount == 200f })

        exportContactStatement(api, item.contact, excel = false)
        exportContactStatement(api, item.contact, excel = true)
        assertTrue(download("statement_${item.contact.id}.pdf", "%PDF"))
        assertTrue(download("statement_${item.contact.id}.xlsx", "PK"))

        coroutineScope { deleteContactAndRefresh(item.contact, api, this, loading, tab, balances, state(true), state(item.contact)) }
        assertTrue(balances.value.none { it.contact.id == item.contact.id })
    }

    @Test
    fun expenseIsAddedUnderANewCategoryListedFirstAndDeleted() = runBlocking {
        val api = ExpenseApi()
        val t = System.nanoTime()
        val category = api.addCategory(ExpenseCategory(0, "Rent $t"))
        val expenses = state(emptyList<Expense>()); val dialog = state(true)
        addExpenseAndRefresh(api, Expense(amount = 75f, categoryId = category.id, description = "March $t"), expenses, dialog)
        assertEquals(false, dialog.value)
        val added = expenses.value.first()
        assertEquals(listOf("March $t", "Rent $t", "Administrator"), listOf(added.description, added.categoryName, added.userName))

        api.deleteExpense(added.id)
        assertTrue(api.getExpenses().none { it.id == added.id })
    }

    @Test
    fun todaysReportShowsTheDaysSaleAndExpenseAndExportsBothFiles() = runBlocking {
        val api = ProductApi()
        val t = System.nanoTime()
        val before = api.getDashboardReport("today", null)
        val product = api.addProduct(ProductDefinition(name = "Phone $t", isSerialized = true))
        val stock = api.addStockItem(StockItem(productId = product.id, serialNumber = "R$t", costPrice = 80f))
        api.createInvoice(
            Invoice(invoiceNumber = "R-$t", totalAmount = 130f, finalAmount = 130f),
            listOf(InvoiceItem(invoiceId = 0, productId = product.id, stockItemId = stock.id, quantity = 1, unitPrice = 130f, totalPrice = 130f)),
            emptyList(), listOf(InvoicePayment(amount = 130f, method = PaymentMethod.CASH))
        )
        val expenseApi = ExpenseApi()
        expenseApi.addExpense(Expense(amount = 30f, categoryId = expenseApi.addCategory(ExpenseCategory(0, "Cat $t")).id, description = "Fuel $t"))

        val after = api.getDashboardReport("today", null)
        assertEquals(130f, after.totalSales - before.totalSales)
        assertEquals(30f, after.totalExpenses - before.totalExpenses)
        val start = state(System.currentTimeMillis() - 3_600_000L); val end = state(System.currentTimeMillis() + 60_000L)
        val txs = api.getTransactions(start.value, end.value, null)
        assertTrue(txs.any { it.type == FinancialTransactionType.SALE && it.amount == 130f && it.description.contains("R-$t") })
        assertTrue(txs.any { it.type == FinancialTransactionType.EXPENSE && it.description.contains("Fuel $t") })

        val exporting = state(false); val period = state("today"); val user = state<Int?>(null)
        exportDashboardPdf(api, exporting, period, user)
        exportDashboardExcel(api, exporting, period, user)
        exportTransactionsPdf(api, exporting, start, end, user)
        exportTransactionsExcel(api, exporting, start, end, user)
        assertEquals(false, exporting.value)
        assertTrue(download("report_today.pdf", "%PDF") && download("report_today.xlsx", "PK"))
        assertTrue(download("transactions.pdf", "%PDF") && download("transactions.xlsx", "PK"))
    }

    @Test
    fun ticketIsAddedPricedMovedOnAndDeletedAndACenterAddedAndDeleted() = runBlocking {
        val api = MaintenanceApi()
        val t = System.nanoTime()
        val tickets = state(emptyList<MaintenanceTicket>()); val centers = state(emptyList<MaintenanceCenter>())
        val loading = state(false); val error = state<String?>(null)
        AddCenterAction(api, MaintenanceCenter(name = "Lab $t", phone = "02"), centers, error)()
        val center = centers.value.single { it.name == "Lab $t" }

        val dialog = state(true)
        coroutineScope {
            AddTicketAction(api, MaintenanceTicket(customerName = "Cust $t", deviceModel = "A52", repairType = MaintenanceRepairType.EXTERNAL,
                externalCenterId = center.id, costPrice = 20f), dialog, this, loading, tickets, centers, error)()
        }
        assertEquals(false, dialog.value)
        val ticket = tickets.value.single { it.customerName == "Cust $t" }
        assertEquals(MaintenanceStatus.RECEIVED to "Lab $t", ticket.status to ticket.externalCenterName)
        assertTrue(ticket.ticketNumber.startsWith("M-"))

        val open = state<MaintenanceTicket?>(ticket)
        coroutineScope {
            UpdateTicketStatusAction(api, ticket, MaintenanceStatus.READY, "screen replaced", null, 120f, 150f, open, this, loading, tickets, centers, error)()
        }
        assertNull(open.value)
        val ready = tickets.value.single { it.id == ticket.id }
        // The empty cost field is left out, so the stored cost stays and the profit uses it.
        assertEquals(listOf(20f, 120f, 100f), listOf(ready.costPrice, ready.customerPrice, ready.profit))
        assertEquals(MaintenanceStatus.READY to "screen replaced", ready.status to ready.technicianNotes)

        coroutineScope { DeleteTicketClickAction(this, api, ready, loading, tickets, centers, error)() }
        assertTrue(tickets.value.none { it.id == ticket.id })
        deleteCenterAndReload(api, center.id, centers, error)
        assertTrue(centers.value.none { it.id == center.id })
        assertNull(error.value)
    }
}
