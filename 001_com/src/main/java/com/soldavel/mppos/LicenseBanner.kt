/*
 * Draws the licence warning row that AppBoxContent places inside its colored surface. It also
 * holds the two handlers the wide layout gives ScreenContent for navigation and the return IMEI.
 * The banner text comes from the current licence status message, and its Renew Now button pushes
 * StoreSettings through navigateTo. Both handlers store their value in shared state before
 * navigating, so the value is set even when expiry blocks the move.
 */
package com.soldavel.mppos

import androidx.compose.foundation.layout.Row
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

/**
 * When isExpired is false the banner always uses the near-expiry wording, so callers should show
 * it only for one of those two states.
 */
@Composable
internal fun LicenseBanner(
    isExpired: Boolean, textColor: Color, isNearExpiry: Boolean, currentScreen: Screen,
    licenseStatus: MutableState<LicenseStatus?>, navigationStack: MutableState<List<Screen>>
) {
    // The Row scope is what makes Modifier.weight available to the text below.
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Decorative only; the message beside it carries the meaning.
        Icon(
            imageVector = if (isExpired) Icons.Default.Error else Icons.Default.Warning,
            contentDescription = null,
            tint = textColor
        )
        Spacer(Modifier.width(8.dp))

        // A null status or null message becomes an empty string, so the fixed text still shows.
        val message = currentLicenseStatus(licenseStatus)?.message.orEmpty()
        // For example, the message "5 days left" with isExpired false gives "License expiring
        // soon! 5 days left". With isExpired true, the localized not-activated text is joined to
        // the message with " - ".
        Text(
            text = when {
                // Expiry wins over near-expiry when both flags are true.
                isExpired -> stringResource(Res.string.license_not_activated) + " - " + message
                else -> "License expiring soon! $message"
            },
            modifier = Modifier.weight(1f),
            color = textColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )

        // Shortcut to the store settings, hidden while already there
        if (isNearExpiry && currentScreen != Screen.StoreSettings) {
            // clearStack stays false, so StoreSettings is pushed and Back returns to the current
            // screen. TextButton's content lambda runs in a RowScope, which the RowScope extension
            // RenewNowText requires.
            TextButton(onClick = { navigateTo(isExpired, navigationStack, Screen.StoreSettings) }, content = {
                RenewNowText(textColor)
            })
        }

    }
}

/**
 * The wide layout uses this as onNavigate. It follows the same order as handleScreenChange, and
 * while expired the product is still set even though the screen stays the same.
 */
internal fun handleSidebarScreenChange(
    editingProduct: MutableState<ProductDefinition?>,
    isExpired: Boolean,
    navigationStack: MutableState<List<Screen>>,
    screen: Screen,
    prod: ProductDefinition?
) {
    // The product is stored before navigating, so it is in place when the next screen opens.
    setEditingProduct(editingProduct, prod)
    navigateTo(isExpired, navigationStack, screen)
}

/**
 * The wide layout uses this as onNavigateToReturn. When expiry blocks navigation, the IMEI is
 * still left stored.
 */
internal fun handleSidebarImeiInput(returnPrefillImei: MutableState<String?>, isExpired: Boolean, navigationStack: MutableState<List<Screen>>, imei: String) {
    // The IMEI is stored before switching to Returns, so the screen opens with it prefilled.
    setReturnPrefillImei(returnPrefillImei, imei)
    // Returns is appended to the stack, so Back leads to the previous screen.
    navigateTo(isExpired, navigationStack, Screen.Returns)
}
