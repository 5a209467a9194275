/*
 * Helpers that SidebarNavigation builds into its rail. navigationRailContent fills the rail header
 * with an avatar circle, the socket indicator, the user's name and role, and a language button.
 * lockBadgeContent is passed as the BadgedBox badge of every screen item. Both draw directly from
 * their parameters and keep no state; language and lock state come from the caller on each
 * recomposition.
 */
package com.soldavel.mppos

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.ui.SocketStatusIndicator

// Private composables that draw the contents of the sidebar navigation rail:
// the language toggle, the rail's user block and controls, and the lock badge
// shown on a disabled item.
@Composable
private fun languageToggleContent(currentLanguage: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The text below names the action, so the icon has no description of its own.
        Icon(Icons.Default.Language, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        // The label names the language the toggle switches to. Only "en" shows the Arabic label;
        // any other value, including an empty string, shows "English".
        Text(if (currentLanguage == "en") "العربية" else "English", style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * It has a ColumnScope receiver because it is called inside the NavigationRail header slot.
 * currentLanguage only picks the button's label. Switching the language is left entirely to
 * onToggleLanguage.
 */
@Composable
internal fun ColumnScope.navigationRailContent(
    user: User,
    onToggleLanguage: () -> Unit,
    currentLanguage: String
) {
    // The 8dp padding on all sides keeps the header block away from the rail edges and from the
    // first screen item below.
    Column(
        modifier = Modifier.padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The padding comes after size, so it takes 8dp from inside the 48dp box instead of adding
        // space below it.
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primaryContainer,
            modifier = Modifier.size(48.dp).padding(bottom = 8.dp)
        ) {
        }
        
        SocketStatusIndicator()

        // One line keeps a long name from pushing the controls below it down.
        Text(user.fullName, style = MaterialTheme.typography.titleSmall, maxLines = 1)
        // This shows the raw enum constant name (ADMIN, SUPERVISOR or USER) as is, without a
        // string resource.
        Text(user.role.name, style = MaterialTheme.typography.bodySmall)
        
        // The whole icon-and-label column is the button's content, so a click on either one
        // toggles the language.
        IconButton(onClick = onToggleLanguage, modifier = Modifier.padding(top = 8.dp)) {
            languageToggleContent(currentLanguage)
        }
    }
}

/**
 * It has a BoxScope receiver because it is placed in the badge slot of a BadgedBox.
 */
@Composable
internal fun BoxScope.lockBadgeContent(isEnabled: Boolean) {
    // An enabled item draws no badge, so the box shows only its other content.
    if (!isEnabled) {
        // The fixed 10dp size keeps the lock small beside the item icon it decorates.
        Icon(
            Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(10.dp)
        )
    }
}
