/*
 * Provides navigation and session helpers shared by every layout, working on MutableState holders
 * the caller owns. These are a screen stack that grows and shrinks at its end, the current user,
 * the edited product and the IMEI to prefill on Returns. navigateTo is the single gate for forward
 * moves and refuses them while expired, while handleBack has no expiry check. LicenseManager asks
 * the server for the licence status and turns any failure into a not-activated status.
 */
package com.soldavel.mppos

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.Screen
import com.russhwolf.settings.Settings
import kotlin.coroutines.cancellation.CancellationException

/**
 * Does nothing while the licence is expired, so the locked app cannot leave the store settings.
 */
fun navigateTo(isExpired: Boolean, navigationStack: MutableState<NavigationStack>, screen: Screen, clearStack: Boolean = false) {
    if (isExpired) return
    // For example, [Dashboard, Products] plus Returns gives [Dashboard, Products, Returns], and
    // with clearStack it becomes [Returns]. A new list is assigned each time, so the state
    // registers the change.
    navigationStack.value = if (clearStack) listOf(screen) else navigationStack.value + screen
}

fun handleBack(navigationStack: MutableState<List<Screen>>) {
    // The root screen is never popped, keeping the stack non-empty.
    if (navigationStack.value.size > 1) {
        navigationStack.value = navigationStack.value.dropLast(1)
    }
}

/**
 * A null user shows the login screen again; the licence status is kept, so the next login stays
 * locked until a fresh check says otherwise.
 */
fun handleLogout(settings: Settings, currentUser: MutableState<User?>, isExpired: Boolean, navigationStack: MutableState<List<Screen>>) {
    ProductApi.authToken = null
    currentUser.value = null
    // While expired, the stack is left as it was because navigateTo returns early. The login
    // screen still appears, because only currentUser decides that.
    navigateTo(isExpired, navigationStack, Screen.Dashboard, clearStack = true)
}

fun setCurrentUser(currentUser: MutableState<User?>, user: User?) {
    currentUser.value = user
}

fun setEditingProduct(editingProduct: MutableState<ProductDefinition?>, product: ProductDefinition?) {
    editingProduct.value = product
}

fun setReturnPrefillImei(returnPrefillImei: MutableState<String?>, imei: String) {
    returnPrefillImei.value = imei
}

fun currentLicenseStatus(licenseStatus: MutableState<LicenseStatus?>): LicenseStatus? = licenseStatus.value

object LicenseManager {
    /**
     * Always the server's answer: nothing kept in settings is trusted. Any failure counts as not
     * activated, with the error as the message, so the app stays locked instead of opening.
     */
    suspend fun checkLicense(settings: Settings): LicenseStatus = try {
        ProductApi().getLicenseStatus()
    } catch (e: Exception) {
        // Cancellation is rethrown, so a cancelled check stops the coroutine instead of being
        // reported as a not-activated licence.
        if (e is CancellationException) throw e
        // For example, an exception with message "timeout" gives isActivated false, 0 days, an
        // empty expiry date and "timeout" as the message. A null message falls back to the
        // exception's toString().
        LicenseStatus(isActivated = false, daysRemaining = 0, expiryDate = "", message = e.message ?: e.toString())
    }
}
