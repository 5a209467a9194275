/*
 * Acts as a key-event callback for product search. When Enter is released and there is exactly one
 * suggestion, it selects that product, clears the query and returns true to consume the event.
 * Every other case returns false so the event passes on.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.soldavel.mppos.ProductDefinition

class EnterKeyHandler(
    private val productSuggestions: MutableState<List<ProductDefinition>>,
    private val selectedProduct: MutableState<ProductDefinition?>,
    private val productSearchQuery: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the key-up triggers selection, so one press cannot select twice.
        if (event.key != Key.Enter || event.type != KeyEventType.KeyUp) return false
        // Auto-select if exactly one result and user hits Enter
        if (productSuggestions.value.size == 1) {
            selectedProduct.value = productSuggestions.value.first()
            productSearchQuery.value = ""
            return true
        }
        return false
    }
}
