/*
 * Holds small app-wide actions: switching the interface between English and Arabic, handling a
 * login reply, acting on a sidebar screen choice, and tiny composables for the snackbar host, the
 * language label and the renew text. Language reads and writes go through readLanguage and
 * writeLanguage over one shared MutableState. Every screen change goes through navigateTo, so each
 * of these actions is held back by the expiry lock in the same way.
 */
package com.soldavel.mppos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.soldavel.mppos.ui.Screen
import com.russhwolf.settings.Settings

private fun readLanguage(currentLanguage: MutableState<String>): String = currentLanguage.value

private fun writeLanguage(currentLanguage: MutableState<String>, language: String) {
    currentLanguage.value = language
}

// Switches between English and Arabic and keeps the choice in settings.
fun toggleLanguage(settings: Settings, currentLanguage: MutableState<String>) {
    // Any value other than "en" maps to "en". So "ar" and any unexpected stored value both switch
    // to English, and only "en" switches to "ar".
    val next = if (readLanguage(currentLanguage) == "en") "ar" else "en"
    // The setting is written before the state, so the saved choice already matches when the state
    // change recomposes readers such as the toggle label.
    settings.putString("app_language", next)
    writeLanguage(currentLanguage, next)
}

@Composable
private fun SnackbarContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}

private fun onAuthResponse(
    currentUser: MutableState<User?>,
    isExpired: Boolean,
    navigationStack: MutableState<List<Screen>>,
    response: AuthResponse
) {
    // The user is stored before navigating, so the screen never changes while the previous user is
    // still current.
    setCurrentUser(currentUser, response.user)
    // clearStack true leaves Dashboard as the only entry, so Back cannot lead back to screens from
    // before the login. While expired, navigateTo returns early and the stack stays as it was.
    navigateTo(isExpired, navigationStack, Screen.Dashboard, true)
}

@Composable
private fun LanguageToggleContent(currentLanguage: MutableState<String>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            imageVector = Icons.Default.Language,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        // The label names the language a tap would switch to: "en" shows the Arabic name, and any
        // other value shows "English".
        Text(
            text = (if (readLanguage(currentLanguage) == "en") "العربية" else "English"),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// Ignores the selection while expired; leaving Products drops the product being edited.
internal fun onScreenSelected(
    isExpired: Boolean,
    editingProduct: MutableState<ProductDefinition?>,
    navigationStack: MutableState<List<Screen>>,
    it: Screen
) {
    // navigateTo checks expiry on its own. This outer check also keeps the edited product from
    // being cleared while the app is locked.
    if (!isExpired) {
        navigateTo(isExpired, navigationStack, it)
        if (it != Screen.Products) {
            setEditingProduct(editingProduct, null)
        }
    }
}

@Composable
internal fun RowScope.RenewNowText(textColor: Color) {
    // This is a fixed English string and is not read from string resources.
    Text("Renew Now", color = textColor, fontWeight = FontWeight.ExtraBold)
}
