/*
 * Lays out the signed-in app from the space it is given. Wide or landscape screens get a sidebar,
 * a divider and a content area. Narrow screens get a full-width column with a floating language
 * button. Both branches stack the connection status bar, an optional licence banner and
 * ScreenContent, and wire ScreenContent's callbacks to the MutableState holders the caller owns:
 * the screen stack, the edited product, the return IMEI and the licence counter. The expiry flag
 * arrives as a plain value on each composition and serves as a remember key, so the callbacks are
 * rebuilt whenever it flips.
 */
package com.soldavel.mppos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.ui.ConnectionStatusBar
import com.soldavel.mppos.ui.Screen
import com.russhwolf.settings.Settings

/**
 * Chooses between a permanent sidebar layout and a single-column layout from the space it is
 * given. currentUser must be set before this runs, because each branch reads it with !! and would
 * throw on null.
 */
@Composable
fun BoxWithConstraintsScope.AppBoxContent(
    currentScreen: Screen,
    isExpired: Boolean,
    settings: Settings,
    editingProduct: MutableState<ProductDefinition?>,
    currentUser: MutableState<User?>,
    currentLanguage: MutableState<String>,
    isNearExpiry: Boolean,
    licenseStatus: MutableState<LicenseStatus?>,
    returnPrefillImei: MutableState<String?>,
    licenseTrigger: MutableIntState,
    navigationStack: MutableState<List<Screen>>,
) {
    // For example, a 700dp-wide tablet in portrait is wide, while a 400dp by 800dp phone in
    // portrait is neither wide nor landscape.
    val isWide = maxWidth > 600.dp
    // A phone turned sideways, say 500dp wide by 350dp tall, counts as landscape and gets the
    // sidebar even though it is under the 600dp width threshold.
    val isLandscape = maxWidth > maxHeight

    // Either test alone picks the sidebar layout. Only a box at most 600dp wide and no wider than
    // it is tall takes the narrow branch. A 500dp by 500dp box is narrow because the landscape
    // comparison is strict.
    if (isWide || isLandscape) {
        // ── Wide screens: permanent sidebar + content ─────────────────────
        Row(modifier = Modifier.fillMaxSize()) {
            // isExpired is a plain Boolean captured by these lambdas, so it is a remember key.
            // Without it the callback would keep acting on the value from its first composition.
            SidebarNavigation(
                screen = currentScreen,
                onScreenSelected = remember(isExpired) {
                    { screen -> onScreenSelected(isExpired, editingProduct, navigationStack, screen) }
                },
                user = currentUser.value!!,
                onLogout = remember(settings, isExpired) {
                    { handleLogout(settings, currentUser, isExpired, navigationStack) }
                },
                onLanguageToggle = remember(settings) {
                    { toggleLanguage(settings, currentLanguage) }
                },
                currentLanguage = currentLanguage.value,
                isExpired = isExpired,
            )
            // The divider separates the sidebar from the content, and the weighted Box after it
            // takes whatever width remains.
            VerticalDivider()
            // weight(1f) gives the content all width left after the sidebar and divider.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The status bar comes first in the column, so it always sits above the banner and
                // the screen content.
                Column(modifier = Modifier.fillMaxSize()) {
                    ConnectionStatusBar()
                    // When both flags are true, the expired colors win in the two lines below.
                    if (isExpired || isNearExpiry) {
                        // Only the expired case uses theme colors; the near-expiry case uses fixed
                        // colors that do not follow the theme.
                        val color = if (isExpired) MaterialTheme.colorScheme.errorContainer else Color(0xFFFFF3E0)
                        val textColor = if (isExpired) MaterialTheme.colorScheme.onErrorContainer else Color(0xFFE65100)
                        // The full-width Surface paints the banner background in the chosen color,
                        // and LicenseBanner draws only the row on top of it.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = color,
                        ) {
                            // The shared stack holder is passed on, so the banner's Renew Now
                            // button pushes StoreSettings onto the same stack the sidebar uses.
                            LicenseBanner(
                                isExpired = isExpired,
                                textColor = textColor,
                                isNearExpiry = isNearExpiry,
                                currentScreen = currentScreen,
                                licenseStatus = licenseStatus,
                                navigationStack = navigationStack,
                            )
                        }
                    }
                    // The wide layout routes navigation and IMEI input through the sidebar
                    // variants of the handlers, while the narrow layout uses the plain ones, so
                    // the two branches must not be swapped.
                    ScreenContent(
                        navigationStack = navigationStack,
                        screen = currentScreen,
                        user = currentUser.value!!,
                        editingProduct = editingProduct.value,
                        onNavigate = remember(isExpired) {
                            { screen, product ->
                                handleSidebarScreenChange(editingProduct, isExpired, navigationStack, screen, product)
                            }
                        },
                        onBack = remember { { handleBack(navigationStack) } },
                        onLogout = remember(settings, isExpired) {
                            { handleLogout(settings, currentUser, isExpired, navigationStack) }
                        },
                        returnPrefillImei = returnPrefillImei.value,
                        onNavigateToReturn = remember(isExpired) {
                            { imei -> handleSidebarImeiInput(returnPrefillImei, isExpired, navigationStack, imei) }
                        },
                        onReturnImeiUsed = remember { { returnPrefillImei.value = null } },
                        onActivated = remember { { licenseTrigger.intValue++ } },
                    )
                }
            }
        }
    } else {
        // ── Narrow screens: content + language FAB ──────────────────────────
        Box(modifier = Modifier.fillMaxSize()) {
            // The column has the same top-to-bottom order as the wide content column, but it spans
            // the full width because there is no sidebar.
            Column(modifier = Modifier.fillMaxSize()) {
                ConnectionStatusBar()
                // This banner block repeats the one in the wide branch; keep the two in step.
                if (isExpired || isNearExpiry) {
                    // Expired takes priority. With isExpired false and isNearExpiry true, the
                    // fixed warning colors are used.
                    val color = if (isExpired) MaterialTheme.colorScheme.errorContainer else Color(0xFFFFF3E0)
                    val textColor = if (isExpired) MaterialTheme.colorScheme.onErrorContainer else Color(0xFFE65100)
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = color,
                    ) {
                        LicenseBanner(
                            isExpired = isExpired,
                            textColor = textColor,
                            isNearExpiry = isNearExpiry,
                            currentScreen = currentScreen,
                            licenseStatus = licenseStatus,
                            navigationStack = navigationStack,
                        )
                    }
                }
                // The callbacks here go to handleScreenChange and handleImeiInput. Each stores the
                // product or IMEI and then calls navigateTo, so while expired the value is still
                // written even though the screen stays put. onReturnImeiUsed sets the prefill back
                // to null once ScreenContent reports it used, so it is not offered again.
                // onActivated increments the caller's licenseTrigger counter, so each activation
                // changes its value.
                ScreenContent(
                    navigationStack = navigationStack,
                    screen = currentScreen,
                    user = currentUser.value!!,
                    editingProduct = editingProduct.value,
                    onNavigate = remember(isExpired) {
                        { screen, product ->
                            handleScreenChange(editingProduct, isExpired, navigationStack, screen, product)
                        }
                    },
                    onBack = remember { { handleBack(navigationStack) } },
                    onLogout = remember(settings, isExpired) {
                        { handleLogout(settings, currentUser, isExpired, navigationStack) }
                    },
                    returnPrefillImei = returnPrefillImei.value,
                    onNavigateToReturn = remember(isExpired) {
                        { imei -> handleImeiInput(returnPrefillImei, isExpired, navigationStack, imei) }
                    },
                    onReturnImeiUsed = remember { { returnPrefillImei.value = null } },
                    onActivated = remember { { licenseTrigger.intValue++ } },
                )
            }
            // Language toggle FAB only on Dashboard screen
            if (currentScreen == Screen.Dashboard) {
                // The narrow layout has no sidebar, so this button is the only language switch
                // there. It sits in a Box after the Column, so it is drawn over the content's
                // top-start corner.
                SmallFloatingActionButton(
                    onClick = remember(settings) {
                        { toggleLanguage(settings, currentLanguage) }
                    },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp),
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    // The content description labels this icon-only button for accessibility,
                    // unlike the decorative banner icons.
                    Icon(
                        Icons.Default.Language,
                        contentDescription = "Switch Language",
                    )
                }
            }
        }
    }
}
