/*
 * Chooses what fills the scaffold's content area by looking only at currentUser. A null user gets
 * a login form with a language button, and any other user gets AppBoxContent inside
 * BoxWithConstraints. The caller's padding is applied once on the outer Box, so neither branch
 * deals with insets. Every state holder is passed through unchanged, so this layer keeps no state
 * of its own.
 */
package com.soldavel.mppos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.ui.LoginScreen
import com.soldavel.mppos.ui.Screen
import com.russhwolf.settings.Settings

// Content area of the app: the login screen with a language button while nobody is signed in,
// the main screens otherwise.
@Composable
internal fun AppContent(
    currentUser: MutableState<User?>,
    isExpired: Boolean,
    settings: Settings,
    currentLanguage: MutableState<String>,
    currentScreen: Screen,
    editingProduct: MutableState<ProductDefinition?>,
    isNearExpiry: Boolean,
    licenseStatus: MutableState<LicenseStatus?>,
    returnPrefillImei: MutableState<String?>,
    licenseTrigger: MutableIntState,
    navigationStack: MutableState<List<Screen>>,
    padding: PaddingValues
) {
    // Padding comes before fillMaxSize, so the box still fills the area while its content is inset
    // by the given padding.
    Box(modifier = Modifier.padding(padding).fillMaxSize()) {
        // Only a null user shows the login screen, so signing out is done by clearing currentUser.
        if (currentUser.value == null) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Setting the user recomposes this into the main branch. The stack is reset to
                // Dashboard only when the license is not expired; otherwise it is left as it was.
                LoginScreen(onLogin = { response: AuthResponse ->
                    currentUser.value = response.user
                    if (!isExpired) navigationStack.value = listOf(Screen.Dashboard)
                })
                // Declared after LoginScreen so the Box draws it on top of the login form, pinned
                // to the top-start corner.
                IconButton(
                    onClick = { toggleLanguage(settings, currentLanguage) },
                    modifier = Modifier.align(Alignment.TopStart).padding(16.dp)
                ) {
                    // Shows the current language code in capitals; for example, "en" appears as
                    // "EN". Unlike the sidebar label, it names the current language rather than
                    // the one a tap would switch to.
                    Text(currentLanguage.value.uppercase())
                }
            }
        } else {
            // BoxWithConstraints supplies the maxWidth and maxHeight that AppBoxContent uses to
            // choose its layout.
            BoxWithConstraints {
                // The arguments are positional. isExpired and isNearExpiry are both Boolean, so
                // swapping them would still compile.
                AppBoxContent(
                    currentScreen, isExpired, settings, editingProduct, currentUser, currentLanguage,
                    isNearExpiry, licenseStatus, returnPrefillImei, licenseTrigger, navigationStack
                )
            }
        }
    }
}
