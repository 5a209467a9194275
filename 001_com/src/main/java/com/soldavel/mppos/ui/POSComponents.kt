/*
 * Shared building blocks for the point-of-sale screens: a full-width rounded card container, a
 * section header that pairs a primary-tinted icon with a bold title, and an icon chosen from a
 * contact's type. The product list and quick-sale screens put their content inside POSCard, and
 * the quick-sale screen puts a POSSectionHeader inside its card.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType

/**
 * A full-width rounded card; its content is laid out in the card's column.
 */
@Composable
fun POSCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The width is always full, because fillMaxWidth is chained after any modifier the caller
    // passes. The 16 dp corner radius matches the rounded shapes the quick-sale fields and chips
    // use.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        content = content
    )
}

/**
 * Lays out the icon and title in one row, centred vertically with 8 dp between them. It takes no
 * modifier, so callers can place it only through their own layout.
 */
@Composable
fun POSSectionHeader(icon: ImageVector, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The icon has no content description because the title beside it already names the
        // section.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * The icon of the contact's type: a person for customers, a truck for suppliers, people for both.
 */
@Composable
fun ContactIcon(contact: Contact, modifier: Modifier = Modifier) {
    // The when is used as a value and covers every ContactType, so a new enum value will not
    // compile until it gets an icon here.
    val icon = when (contact.type) {
        ContactType.CUSTOMER -> Icons.Default.Person
        ContactType.SUPPLIER -> Icons.Default.LocalShipping
        ContactType.BOTH -> Icons.Default.People
    }
    // The accessibility description is the raw enum name, such as SUPPLIER, not a translated
    // label.
    Icon(icon, contentDescription = contact.type.name, modifier = modifier, tint = MaterialTheme.colorScheme.primary)
}
