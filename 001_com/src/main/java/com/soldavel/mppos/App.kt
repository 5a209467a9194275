/*
 * Root composable for the app. It loads the saved language, provides it as the locale, and sets
 * layout direction: left-to-right only for "en", right-to-left otherwise. It holds the signed-in
 * user, license status and navigation stack as state, and derives expiry flags from the license.
 * Once a user signs in, effects check the license and start app services. AppContent then renders
 * inside a Scaffold.
 */
package com.soldavel.mppos

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.soldavel.mppos.ui.Screen
import com.soldavel.mppos.ui.theme.MpposTheme
import com.russhwolf.settings.Settings

@Composable
fun App() {
    val settings = remember { Settings() }
    // Falls back to "ar" when nothing is saved. Holding it in state lets a language change
    // recompose the providers below.
    val currentLanguage = remember { mutableStateOf(settings.getString("app_language", "ar")) }

    CompositionLocalProvider(
        LocalAppLocale provides currentLanguage.value,
        LocalLayoutDirection provides if (currentLanguage.value == "en") LayoutDirection.Ltr else LayoutDirection.Rtl
    ) {
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()

        MpposTheme {
            val currentUser = remember { mutableStateOf<User?>(null) }
            val licenseStatus = remember { mutableStateOf<LicenseStatus?>(null) }
            val navigationStack = remember { mutableStateOf(listOf<Screen>(Screen.Dashboard)) }

            // A permanent license ("دائم") never expires, whatever its remaining days say.
            val isExpired = licenseStatus.value?.let {
                // Because && binds tighter than ||, an unactivated license counts as expired even
                // when it is permanent.
                !it.isActivated || it.daysRemaining <= 0 && it.expiryDate != "دائم"
            } ?: false
            val isNearExpiry = licenseStatus.value?.let {
                // The range is inclusive: 5 days left warns, while 0 falls into the expired case
                // instead.
                it.isActivated && it.daysRemaining in 1..5 && it.expiryDate != "دائم"
            } ?: false

            // An expired license locks the app on the store settings screen.
            val currentScreen: Screen = if (isExpired) {
                Screen.StoreSettings
            } else {
                // An empty stack falls back to the dashboard.
                navigationStack.value.lastOrNull() ?: Screen.Dashboard
            }

            val editingProduct = remember { mutableStateOf<ProductDefinition?>(null) }
            val returnPrefillImei = remember { mutableStateOf<String?>(null) }

            // Back handling is enabled only with more than one screen, so the root screen is never
            // popped.
            PlatformBackHandler(navigationStack.value.size > 1) { handleBack(navigationStack) }

            // Incrementing this counter reruns the license check below.
            val licenseTrigger = remember { mutableIntStateOf(0) }

            // Reruns on login and whenever onActivated bumps the trigger; before login the
            // license is never checked.
            LaunchedEffect(currentUser.value, licenseTrigger.intValue) {
                if (currentUser.value != null) {
                    licenseStatus.value = LicenseManager.checkLicense(settings)
                    // This isExpired was captured when the effect launched, so it reflects the
                    // status before the assignment above.
                    if (isExpired) {
                        navigationStack.value = listOf(Screen.StoreSettings)
                    }
                }
            }

            // Socket, notifications and the server's APP_RELOAD command, once a user is signed in.
            LaunchedEffect(currentUser.value) {
                if (currentUser.value != null) {
                    runAppStartup(currentUser, licenseStatus, scope, snackbarHostState, settings, isExpired, navigationStack)
                }
            }

            // Changing the language disposes and rebuilds this subtree, resetting state remembered
            // inside it. State remembered above, such as the user and navigation stack, survives.
            key(currentLanguage.value) {
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbarHostState) }
                ) { paddingValues ->
                    AppContent(
                        currentUser, isExpired, settings, currentLanguage, currentScreen, editingProduct,
                        isNearExpiry, licenseStatus, returnPrefillImei, licenseTrigger, navigationStack, paddingValues
                    )
                }
            }
        }
    }
}
