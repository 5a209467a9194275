/*
 * Each test starts the shared live server and signs in through the client's ProductApi. It then
 * calls the screen-level functions directly with MutableState values and checks how they changed.
 * The last tests render whole screens through Ui and wait for text to appear. ProductApi.authToken
 * is a static token that all tests share, so a test that needs a signed-out start clears it
 * itself.
 */
package com.soldavel.mppos

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.LayoutDirection
import com.russhwolf.settings.Settings
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.DashboardScreen
import com.soldavel.mppos.ui.Screen
import com.soldavel.mppos.ui.activateLicense
import com.soldavel.mppos.ui.performLogin
import com.soldavel.mppos.ui.saveStoreInfo
import kotlinx.coroutines.runBlocking
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The client's start, login, logout, licence gate, store settings and dashboard against the real
 * server.
 */
class ShellTest {
    private suspend fun loggedIn(): Pair<ProductApi, User> {
        LiveServer.start()
        val api = ProductApi()
        // assertNotNull returns the user, so a failed login stops the test here.
        return api to assertNotNull(api.login(LoginRequest("admin", "123")).user)
    }

    @Test
    fun performLoginShowsTheServersRefusalThenSignsInAndKeepsTheToken() = runBlocking {
        LiveServer.start()
        // Clearing the shared token first means the later non-null check proves that this login
        // set it.
        ProductApi.authToken = null
        val settings = Settings()
        val password = mutableStateOf("wrong")
        val rememberMe = mutableStateOf(true)
        val error = mutableStateOf("")
        // isLoading starts true, so the check after the refused attempt shows that performLogin
        // resets it on failure.
        val isLoading = mutableStateOf(true)
        var signedIn: User? = null
        suspend fun login() = performLogin(ProductApi(), "admin", settings, { signedIn = it.user }, "Connection error", password, rememberMe, error, isLoading)

        login()
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة", error.value)
        assertNull(signedIn)
        assertFalse(isLoading.value)

        password.value = "123"
        login()
        assertEquals("admin", signedIn?.username)
        assertNotNull(ProductApi.authToken)
        // With rememberMe set, only the username is saved; the saved password stays empty.
        assertEquals("admin", settings.getString("saved_username", ""))
        assertEquals("", settings.getString("saved_password", ""))
    }

    @Test
    fun logoutClearsTheUserAndTheTokenButLeavesALockedStackAlone() = runBlocking {
        val (_, user) = loggedIn()
        val currentUser = mutableStateOf<User?>(user)
        val stack = mutableStateOf(listOf(Screen.Dashboard, Screen.Sales))
        // With the flag false, logout clears the user and the token and cuts the stack back to the
        // Dashboard. With the flag true, the stack is left as it was.
        LogoutAction(Settings(), currentUser, false, stack).invoke()
        assertNull(currentUser.value)
        assertNull(ProductApi.authToken)
        assertEquals(listOf(Screen.Dashboard), stack.value)

        val locked = mutableStateOf(listOf(Screen.StoreSettings, Screen.Sales))
        LogoutAction(Settings(), mutableStateOf(user), true, locked).invoke()
        assertEquals(listOf(Screen.StoreSettings, Screen.Sales), locked.value)
    }

    @Test
    fun aNewDatabaseIsNotActivatedAnInvalidKeyIsRefusedAndAFailedCheckStaysLocked() = runBlocking {
        val (api, _) = loggedIn()
        // A fresh Settings holds no licence, so the check must report the app as not activated.
        val status = mutableStateOf<LicenseStatus?>(LicenseManager.checkLicense(Settings()))
        assertFalse(status.value!!.isActivated)

        val key = mutableStateOf("AAAA-BBBB-CCCC-DDDD")
        val isActivating = mutableStateOf(true)
        var activated = false
        // isActivating starts true, so the assertion below also shows that it is reset after the
        // server rejects the key.
        activateLicense(api, { activated = true }, key, status, mutableStateOf(false), isActivating)
        assertEquals("Server rejected key: Invalid ID or Format", status.value?.message)
        assertFalse(status.value!!.isActivated || activated || isActivating.value)

        // With no token the licence check fails. It must still report the app as locked and give a
        // non-blank reason.
        ProductApi.authToken = null
        val failed = LicenseManager.checkLicense(Settings())
        assertFalse(failed.isActivated)
        assertTrue(failed.message!!.isNotBlank())
    }

    @Test
    fun storeInfoIsSavedAndReadBack() = runBlocking {
        val (api, _) = loggedIn()
        val name = mutableStateOf("Shop ${System.nanoTime()}")
        val negative = mutableStateOf(true)
        var closed = false
        // Makes a fresh state per field. The fields are passed by position, and the read-back
        // below shows which ones hold the phone and the notes.
        val text = { v: String -> mutableStateOf(v) }
        saveStoreInfo(api, { closed = true }, mutableStateOf(false), name, text("0599"), text("Main St"), text("a@b.c"),
            text(""), text("Thanks"), text(""), text(""), negative)
        assertTrue(closed)
        val back = api.getStoreInfo()
        // allowNegativeStock must come back as the true passed in negative.
        assertEquals(listOf(name.value, "0599", "Thanks", "true"), listOf(back.name, back.phone, back.notes, back.allowNegativeStock.toString()))
    }

    @Test
    fun theDashboardShowsTodaysSaleAndItsTilesNavigate() {
        val (api, user) = runBlocking { loggedIn() }
        // The expected text comes from the server's own figure. If today's sales were 300 before,
        // the 125 cash sale makes the tile show "425.00".
        val total = runBlocking {
            val before = api.getDashboardReport("today", null).totalSales
            val product = api.addProduct(ProductDefinition(name = "Dash ${System.nanoTime()}", isSerialized = true))
            val item = api.addStockItem(StockItem(productId = product.id, serialNumber = "D${System.nanoTime()}", costPrice = 60f))
            api.createInvoice(
                Invoice(invoiceNumber = "D-${System.nanoTime()}", totalAmount = 125f, finalAmount = 125f),
                listOf(InvoiceItem(invoiceId = 0, productId = product.id, stockItemId = item.id, quantity = 1, unitPrice = 125f, totalPrice = 125f)),
                emptyList(), listOf(InvoicePayment(amount = 125f, method = PaymentMethod.CASH))
            )
            "%.2f".format(before + 125f)
        }
        var opened: Screen? = null
        // The second lambda records which screen the dashboard asks to open, so the click can be
        // checked without real navigation.
        Ui { DashboardScreen(user, { opened = it }, {}) }.use { ui ->
            ui.await("today's total $total") { total in it }
            ui.click("Quick sale")
            assertEquals(Screen.QuickSale, opened)
        }
    }

    @Test
    fun aNewDatabaseLocksTheAppOnStoreSettingsAfterLogin() {
        LiveServer.start()
        // Forces English so the labels the test looks for match what is on screen.
        Settings().putString("app_language", "en")
        Ui { App() }.use { ui ->
            ui.await("login") { "Login" in it }
            // Editable fields 1 and 2 take the username and the password.
            ui.type(1, "admin")
            ui.type(2, "123")
            ui.click("Login")
            ui.await("the licence banner") { texts -> texts.any { it.startsWith("License not activated - ") } }
            ui.await("store settings") { "Store settings" in it }
            // The sidebar offers only the store settings while locked.
            assertTrue(SemanticsProperties.Disabled in ui.clickable("Sales").config)
            assertFalse(SemanticsProperties.Disabled in ui.clickable("Store settings").config)
        }
    }

    @Test
    fun theLanguageToggleSwitchesToArabicRightToLeftAndIsKept() {
        val locale = Locale.getDefault()
        Settings().putString("app_language", "en")
        try {
            Ui { App() }.use { ui ->
                ui.await("English") { "Username" in it }
                // The "EN" button switches to Arabic. The new language must lay the screen out
                // right to left and be saved as "ar".
                ui.click("EN")
                ui.await("Arabic") { "اسم المستخدم" in it }
                assertEquals(LayoutDirection.Rtl, ui.node("اسم المستخدم").layoutInfo.layoutDirection)
                assertEquals("ar", Settings().getString("app_language", ""))
            }
        } finally {
            // Restores the JVM default locale, so whatever the test leaves set does not carry into
            // later tests.
            Locale.setDefault(locale)
        }
    }
}
