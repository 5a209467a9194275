/*
 * Handles keys for a product search field: when Enter is released and exactly one suggestion is
 * listed, it picks that product, clears the query and marks the event handled.
 */
package com.soldavel.mppos.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.soldavel.mppos.ProductDefinition

private class EnterKeySelectsSingleSuggestion(
    private val suggestions: List<ProductDefinition>,
    private val onSelected: (ProductDefinition) -> Unit,
    private val onQueryChange: (String) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Acting only on KeyUp means one press selects once, not on both down and up.
        if (event.key == Key.Enter && event.type == KeyEventType.KeyUp) {
            if (suggestions.size == 1) {
                onSelected(suggestions.first())
                onQueryChange("")
                return true
            }
        }
        // Other keys, or Enter with zero or several suggestions, are reported unhandled.
        return false
    }
}
