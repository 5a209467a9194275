/*
 * Draws a licence banner row that is private to this file and mirrors LicenseBanner. It also holds
 * the handlers that store an edited product or a return IMEI and then navigate. Each handler
 * writes its value into shared state first and calls navigateTo after, so the target screen finds
 * the value already set. While expired, navigateTo returns early but the value is still written.
 * The banner takes its detail text from the status message held in licenseStatusState.
 */
package com.soldavel.mppos

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.ui.Screen
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.license_not_activated
import org.jetbrains.compose.resources.stringResource

// Expiry banner and the small navigation callbacks it uses.
// Members used here that are declared in AppShell.kt:
//   fun currentLicenseStatus(licenseStatus: MutableState<LicenseStatus?>): LicenseStatus?
//   fun setEditingProduct(editingProduct: MutableState<ProductDefinition?>, product: ProductDefinition?)
//   fun setReturnPrefillImei(returnPrefillImei: MutableState<String?>, imei: String)
//   fun navigateTo(isExpired: Boolean, navigationStack: MutableState<NavigationStack>, screen: Screen, clearStack: Boolean = false)

// Banner row shown when the licence is expired or close to expiry.
@Composable
private fun ExpiryBanner(
    isExpired: Boolean,
    textColor: Color,
    isNearExpiry: Boolean,
    currentScreen: Screen,
    licenseStatusState: MutableState<LicenseStatus?>,
    navigationStackState: MutableState<NavigationStack>
) {
        // The row places the icon, a gap, the text and the optional button from start to end. The
        // 12dp padding keeps them off the edges of the surrounding surface.
        Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description. The banner text beside it carries the meaning.
        Icon(if (isExpired) Icons.Default.Error else Icons.Default.Warning, null, tint = textColor)
        Spacer(modifier = Modifier.width(8.dp))
        // Reading the status during composition subscribes the banner to that state, so a new
        // status message redraws it.
        val status = currentLicenseStatus(licenseStatusState)
        // A null status leaves the detail empty, so an expired banner then ends in " - " with
        // nothing after it.
        val detail = status?.message ?: ""
        // For example, with message "3 days left" and isExpired false, the text reads "License
        // expiring soon! 3 days left". With isExpired true, the localized not-activated string
        // comes first, then " - 3 days left". Only the expired wording comes from resources.
        val bannerText = if (isExpired) "${stringResource(Res.string.license_not_activated)} - $detail" else "License expiring soon! $detail"
        // The weight takes up the width left in the row, which pushes the "Renew Now" button to
        // the far end.
        Text(bannerText, modifier = Modifier.weight(1f), color = textColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        // "Renew Now" shortcut button (only on near-expiry, not on StoreSettings itself)
        if (isNearExpiry && currentScreen != Screen.StoreSettings) {
            // clearStack is left at its default of false. isExpired is passed on unchanged, so
            // navigateTo gets the same expiry state the banner shows.
            TextButton(onClick = { navigateTo(isExpired, navigationStackState, Screen.StoreSettings) }) {
                // This private label has the same text and style as RenewNowText in AppActions.kt.
                renewNowLabel(textColor)
            }
        }
    }
}

/**
 * The narrow layout uses this as ScreenContent's onNavigate. While expired, the edited product is
 * still replaced even though the screen does not change.
 */
internal fun handleScreenChange(
    editingProductState: MutableState<ProductDefinition?>,
    isExpired: Boolean,
    navigationStackState: MutableState<NavigationStack>,
    screen: Screen,
    prod: ProductDefinition?
) {
    // The product is stored before navigating, so it is already set when the screen changes. A
    // null prod is passed on as it is.
    setEditingProduct(editingProductState, prod)
    navigateTo(isExpired, navigationStackState, screen)
}

/**
 * The narrow layout uses this as onNavigateToReturn. The IMEI stays set until ScreenContent
 * reports it used and AppBoxContent sets it back to null.
 */
internal fun handleImeiInput(
    returnPrefillImeiState: MutableState<String?>,
    isExpired: Boolean,
    navigationStackState: MutableState<NavigationStack>,
    imei: String
) {
    // The IMEI is stored before navigating, so it is already set when Returns is reached.
    setReturnPrefillImei(returnPrefillImeiState, imei)
    // Returns is pushed rather than made the only entry, so Back leads to the screen the IMEI came
    // from.
    navigateTo(isExpired, navigationStackState, Screen.Returns)
}

// Label of a "Renew Now" text button.
@Composable
private fun RowScope.renewNowLabel(textColor: Color) {
    Text("Renew Now", color = textColor, fontWeight = FontWeight.ExtraBold)
}
