package com.soldavel.mppos

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.soldavel.mppos.ui.Screen
import com.soldavel.mppos.ui.theme.MpposTheme
import com.russhwolf.settings.Settings

@Composable
fun App() {
    val settings = remember { Settings() }
    var currentLanguage by remember { mutableStateOf(settings.getString("app_language", "fa")) }

    CompositionLocalProvider(
        Res provides KmpLanguageResources
    ) {
        val snackbarHostState = remember { SnackbarHostState() }
        val scope = rememberCoroutineScope()

        MpposTheme {
            var currentUser by remember { mutableStateOf<User?>(null) }
            var licenseStatus by remember { mutableStateOf<LicenseStatus?>(null) }
            var navigationStack by remember { mutableStateOf(listOf<Screen>(Screen.Dashboard)) }

            // A permanent license ("دائم") never expires, whatever its remaining days say.
            val isExpired = licenseStatus?.let {
                // && binds before ||, so a license that is not activated counts as expired even
                // when permanent; the permanent check only overrides the days test.
                !it.isActivated || it.daysRemaining <= 0 && it.expiryDate != "دائم"
            } ?: false
            val isNearExpiry = licenseStatus?.let {
                // Days 1 to 5 warn; at 0 or below the license is treated as expired instead.
                it.isActivated && it.daysRemaining in 1..5 && it.expiryDate != "دائم"
            } ?: false

            // An expired license locks the app on the store settings screen.
            val currentScreen: Screen = if (isExpired) {
                // The stack is left untouched, so navigation resumes where it was once the license
                // is valid.
                Screen.StoreSettings
            } else {
                navigationStack.lastOrNull() ?: Screen.Dashboard
            }

            var editingProduct by remember { mutableStateOf<Product?>(null) }
            var returnPrefillImei by remember { mutableStateOf<String?>(null) }

            fun handleBack() {
                // The root screen is never popped, keeping the stack non-empty.
                if (navigationStack.size > 1) {
                    navigationStack = navigationStack.dropLast(1)
                }
            }

            // Enabled only when something can be popped, so back at the root falls through to the
            // platform default.
            PlatformBackHandler(navigationStack.size > 1) { handleBack() }

            var licenseTrigger by remember { mutableIntStateOf(0) }

            // Reruns on login and whenever onLicenseChanged bumps the trigger; before login the
            // license is never checked.
            LaunchedEffect(currentUser, licenseTrigger) {
                if (currentUser != null) {
                    licenseStatus = LicenseManager.checkLicense(settings)
                    if (isExpired) {
                        navigationStack = listOf(Screen.StoreSettings)
                    }
                }
            }

            // Changing the language discards and rebuilds this subtree so text is reloaded; state
            // held above it, such as the user and the back stack, survives.
            key(currentLanguage) {
                Scaffold(
                    snackbarHost = { SnackbarHost(snackbarHostState) }
                ) { paddingValues ->
                    MainContent(
                        currentUser = currentUser,
                        onLogin = { currentUser = it },
                        isExpired = isExpired,
                        isNearExpiry = isNearExpiry,
                        licenseStatus = licenseStatus,
                        settings = settings,
                        currentLanguage = currentLanguage,
                        onLanguageChange = { currentLanguage = it },
                        currentScreen = currentScreen,
                        editingProduct = editingProduct,
                        onEditingProductChange = { editingProduct = it },
                        returnPrefillImei = returnPrefillImei,
                        onReturnPrefillImeiChange = { returnPrefillImei = it },
                        onLicenseChanged = { licenseTrigger++ },
                        onNavigate = { navigationStack = navigationStack + it },
                        paddingValues = paddingValues
                    )
                }
            }
        }
    }
}
