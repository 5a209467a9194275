package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.soldavel.mppos.Contact

/**
 * Searchable contact picker; it needs the exposed dropdown box scope for menuAnchor and
 * ExposedDropdownMenu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ContactSearchFieldBox(
    contacts: List<Contact>,
    selected: Contact?,
    query: String,
    onQueryChange: (String) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    allowWalkIn: Boolean,
    isExpanded: Boolean,
    label: String,
    onClear: (() -> Unit)?,
    onAddNew: () -> Unit,
    onSelected: (Contact) -> Unit
) {
    // Matching is a case-insensitive substring test on the typed query, not the shown text, so an
    // empty query keeps every contact.
    val filtered = contacts.filter { it.name.contains(query, ignoreCase = true) }

    // The selected contact's name wins over the typed query.
    val displayText = selected?.name ?: query

    OutlinedTextField(
        value = displayText,
        onValueChange = remember(onQueryChange, onExpandedChange) {
            { text -> contactSearchFieldQueryChanged(onQueryChange, onExpandedChange, text) }
        },
        modifier = Modifier
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
            .fillMaxWidth(),
        label = { contactSearchFieldLabel(label) },
        placeholder = { contactSearchFieldPlaceholder(allowWalkIn, selected, query) },
        leadingIcon = { quickSaleLeadingIcon() },
        trailingIcon = { contactSearchFieldTrailingIcon(
            onClear,
            selected,
            query,
            onAddNew,
            isExpanded
        ) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        shape = RoundedCornerShape(16.dp),
        singleLine = true
    )

    // The menu is skipped entirely when it would have no rows, so an empty popup never opens even
    // while isExpanded is true.
    if (filtered.isNotEmpty() || (allowWalkIn && (selected != null || query.isNotEmpty()))) {
        ExposedDropdownMenu(
            expanded = isExpanded,
            onDismissRequest = remember(onExpandedChange) { { onExpandedChange(false) } }
        ) {
            // The walk-in row appears only when there is a selection or typed text to drop.
            if (allowWalkIn && (selected != null || query.isNotEmpty())) {
                DropdownMenuItem(
                    text = { quickSaleWalkInText() },
                    onClick = remember(onClear, onExpandedChange) {
                        {
                            // onClear may be null, and then this row only closes the menu.
                            onClear?.invoke()
                            onExpandedChange(false)
                        }
                    }
                )
            }
            filtered.forEach { contact ->
                DropdownMenuItem(
                    text = { contactSearchFieldItemText(contact) },
                    onClick = remember(onSelected, contact, onExpandedChange) {
                        {
                            onSelected(contact)
                            onExpandedChange(false)
                        }
                    }
                )
            }
        }
    }
}
