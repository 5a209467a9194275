/*
 * Builds the wide-window navigation rail. The header comes from navigationRailContent. The
 * scrolling body lists every screen in allScreens except Dashboard that the user has permission
 * for. Logout is pinned at the bottom. isExpired is passed down as isLocked, which disables every
 * item except StoreSettings; each disabled item gets a lock badge and outline-coloured icon and
 * label. Choosing a screen only calls onScreenSelected, and the caller decides what becomes
 * current, so the rail holds no navigation state of its own.
 */
package com.soldavel.mppos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.soldavel.mppos.ui.Screen
import com.soldavel.mppos.ui.allScreens
import org.jetbrains.compose.resources.stringResource

/**
 * It has a BoxScope receiver because it is the content of the item's BadgedBox. The title doubles
 * as the icon's content description.
 */
@Composable
private fun BoxScope.sidebarItemIcon(
    screen: Screen,
    title: String,
    isEnabled: Boolean,
) {
    // Locked items use the outline colour so they read as unavailable.
    Icon(
        imageVector = screen.icon,
        contentDescription = title,
        tint = if (isEnabled) LocalContentColor.current else MaterialTheme.colorScheme.outline,
    )
}

/**
 * The tint rule matches sidebarItemIcon, so the icon and label of an item are always greyed
 * together.
 */
@Composable
private fun sidebarItemLabel(
    isEnabled: Boolean,
    title: String,
) {
    // A single line keeps a long translated title from wrapping inside the narrow rail.
    Text(
        text = title,
        style = MaterialTheme.typography.labelSmall,
        color = if (isEnabled) LocalContentColor.current else MaterialTheme.colorScheme.outline,
        maxLines = 1,
    )
}

/**
 * The rail on wide windows: user, connection and language on top, the screens below, logout last.
 */
@Composable
fun SidebarNavigation(
    screen: Screen,
    onScreenSelected: (Screen) -> Unit,
    user: User,
    onLogout: () -> Unit,
    onLanguageToggle: () -> Unit,
    currentLanguage: String,
    isExpired: Boolean,
) {
    // The header slot is placed above the items, so the user block always sits at the top of the
    // rail.
    NavigationRail(header = { navigationRailContent(user, onLanguageToggle, currentLanguage) }) {
        // The licence expiry flag becomes the lock state for every item.
        sidebarNavigationContent(screen, onScreenSelected, user, onLogout, isLocked = isExpired)
    }
}

@Composable
private fun ColumnScope.sidebarNavigationContent(
    currentScreen: Screen,
    onScreenSelected: (Screen) -> Unit,
    user: User,
    onLogout: () -> Unit,
    isLocked: Boolean,
) {
    // Weight 1f fills the height the logout item leaves free and scrolls, so a long screen list
    // never pushes logout off the rail.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Dashboard is skipped, so the rail never lists it, even for a user who could open it.
        allScreens.forEach { screen ->
            if (screen == Screen.Dashboard) return@forEach
            // A screen with no required permission is shown to every user; otherwise it is hidden,
            // not just disabled.
            val hasAccess =
                screen.requiredPermission == null || user.hasPermission(screen.requiredPermission)
            if (hasAccess) {
                // The title is looked up by the screen's resource id during composition. It is
                // used both as the label and as the icon description.
                val title = stringResource(screen.titleRes)
                // While locked, only the store settings screen stays reachable.
                val isEnabled = !isLocked || screen == Screen.StoreSettings
                // The current screen shows as selected, including when it is disabled while
                // locked.
                val selected = currentScreen == screen
                // Remembered per item so the click lambda keeps its identity across
                // recompositions; it re-checks isEnabled even though the rail item is also
                // disabled.
                val onClick = remember<() -> Unit>(isEnabled, onScreenSelected, screen) {
                    {
                        if (isEnabled) {
                            onScreenSelected(screen)
                        }
                    }
                }
                // enabled = false stops clicks and lets the rail item dim its own indicator; the
                // text and icon colours come from the tints above.
                NavigationRailItem(
                    selected = selected,
                    onClick = onClick,
                    enabled = isEnabled,
                    icon = {
                        BadgedBox(
                            badge = { lockBadgeContent(isEnabled) },
                        ) {
                            // The icon sits inside BadgedBox so that the lock from
                            // lockBadgeContent overlays its corner.
                            sidebarItemIcon(screen, title, isEnabled)
                        }
                    },
                    label = {
                        sidebarItemLabel(isEnabled, title)
                    },
                )
            }
        }
    }
    // Logout sits outside the scrolling column and has no enabled flag, so it stays visible and
    // clickable even while locked.
    NavigationRailItem(
        selected = false,
        onClick = onLogout,
        icon = {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
        },
        label = {
            Text(
                "Logout",
                style = MaterialTheme.typography.labelSmall,
            )
        },
    )
}

private fun noopStringAction(
    value: String,
) {
}

private fun navigateToScreen(
    onNavigate: (Screen, ProductDefinition?) -> Unit,
    screen: Screen,
) {
    // Plain navigation never carries a product.
    onNavigate(screen, null)
}

private fun openAddProduct(
    onNavigate: (Screen, ProductDefinition?) -> Unit,
    product: ProductDefinition,
) {
    // AddProduct is opened with the given product attached.
    onNavigate(Screen.AddProduct, product)
}
