package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.soldavel.mppos.Contact
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.sales_walk_in_customer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun LastInvoiceButton(
    scope: CoroutineScope,
    api: ProductApi,
    lastInvoiceId: MutableState<Int?>,
    errorMessage: MutableState<String?>,
    lastInvoiceNumber: MutableState<String?>
) {
    Button(onClick = {
        // Run the invoice request in the background, then clear the last invoice
        val id = lastInvoiceId.value
        if (id != null) {
            // The id is read before the state is cleared, so the launched request still receives
            // it. launch returns at once, so both values below are cleared without waiting for the
            // load, and are cleared even when it fails or no id was set.
            scope.launch { loadLastInvoice(api, id, errorMessage) }
        }
        lastInvoiceNumber.value = null
        lastInvoiceId.value = null
    }) { Text("Last invoice") }
}

@Composable
private fun ResetLastInvoiceButton(
    lastInvoiceNumber: MutableState<String?>,
    lastInvoiceId: MutableState<Int?>
) {
    // Unlike the last-invoice button, this clears both values without loading anything.
    TextButton(onClick = { lastInvoiceNumber.value = null; lastInvoiceId.value = null }) { Text("Reset") }
}

private fun queryChanged(onQueryChange: (String) -> Unit, onExpandedChange: (Boolean) -> Unit, it: String) {
    // Newlines are stripped so pasted text stays on one line. Any edit reopens the menu so matches
    // show while typing.
    onQueryChange(it.replace("\n", ""))
    onExpandedChange(true)
}

@Composable
private fun ContactSearchFieldLabel(label: String) {
    Text(label)
}

@Composable
private fun ContactSearchFieldPlaceholder(
    allowWalkIn: Boolean,
    selected: Contact?,
    query: String
) {
    // The walk-in hint shows only when walk-in is allowed and nothing is selected or typed.
    // Otherwise an empty placeholder is shown.
    if (allowWalkIn && selected == null && query.isEmpty()) {
        Text(
            stringResource(Res.string.sales_walk_in_customer)
        )
    } else {
        Text("")
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContactSearchFieldActions(
    onClear: (() -> Unit)?,
    selected: Contact?,
    query: String,
    onAddNew: (() -> Unit)?,
    isExpanded: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clear only appears when a callback exists and there is a selection or query to clear.
        if (onClear != null && (selected != null || query.isNotEmpty())) {
            IconButton(onClick = { onClear() }) { Icon(Icons.Default.Clear, contentDescription = "Clear") }
        }
        if (onAddNew != null) {
            IconButton(onClick = { onAddNew() }) { Icon(Icons.Default.Add, contentDescription = "Add new customer") }
        }
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContactSearchField(
    label: String,
    query: String,
    onQueryChange: (String) -> Unit,
    selectedName: String?,
    results: List<Contact>,
    isExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelectContact: (Contact) -> Unit,
    onClear: (() -> Unit)? = null,
    onAddNew: (() -> Unit)? = null,
    allowWalkIn: Boolean = true,
    compactWalkIn: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Selection is found by name among the current results only. If the results no longer contain
    // that name, selected is null and the field acts as if nothing is chosen. With duplicate
    // names, the first match wins.
    val selected = selectedName?.let { name -> results.firstOrNull { it.name == name } }

    Column(modifier = modifier) {
        ExposedDropdownMenuBox(
            expanded = isExpanded,
            onExpandedChange = { onExpandedChange(it) }
        ) {
            // While this holds, only the walk-in button is shown. The early return skips both the
            // text field and the dropdown menu.
            if (compactWalkIn && allowWalkIn && selected == null && query.isEmpty()) {
                TextButton(
                    onClick = {
                        onQueryChange("")
                        onExpandedChange(true)
                    },
                    modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                ) { Text(stringResource(Res.string.sales_walk_in_customer)) }
                return@ExposedDropdownMenuBox
            }

            OutlinedTextField(
                value = query,
                onValueChange = {
                    queryChanged(onQueryChange, onExpandedChange, it)
                },
                label = { ContactSearchFieldLabel(label) },
                placeholder = { ContactSearchFieldPlaceholder(allowWalkIn = allowWalkIn, selected = selected, query = query) },
                singleLine = true,
                trailingIcon = {
                    ContactSearchFieldActions(
                        onClear = onClear,
                        selected = selected,
                        query = query,
                        onAddNew = onAddNew,
                        isExpanded = isExpanded
                    )
                },
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth()
            )
            ExposedDropdownMenu(
                expanded = isExpanded,
                onDismissRequest = { onExpandedChange(false) }
            ) {
                val walkInLabel = stringResource(Res.string.sales_walk_in_customer)
                // Walk-in stays listed when the query is empty or is a case-insensitive substring
                // of the localized label.
                val walkInVisible =
                    allowWalkIn && (query.isEmpty() || walkInLabel.contains(query, ignoreCase = true))

                if (walkInVisible) {
                    DropdownMenuItem(
                        text = { Text(walkInLabel) },
                        onClick = {
                            onQueryChange("")
                            onExpandedChange(false)
                        }
                    )
                }
                results.forEach { contact ->
                    DropdownMenuItem(
                        text = { ContactSearchFieldName(contact = contact) },
                        onClick = {
                            onSelectContact(contact)
                            onExpandedChange(false)
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun ContactSearchFieldName(contact: Contact) {
    Text(contact.name)
}
