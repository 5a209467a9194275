/*
 * Key handler for a product search field whose Boolean result says whether the event was consumed.
 * Each override, when not null, takes the place of onSelected or onBarcodeScanned. The suggestions
 * and query are fixed at construction, so a new handler is needed whenever they change.
 */
package com.soldavel.mppos.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.soldavel.mppos.ProductDefinition

internal class ProductSearchKeyHandler(
    private val suggestions: List<ProductDefinition>,
    private val handleSelectionOverride: ((ProductDefinition) -> Unit)?,
    private val onSelected: (ProductDefinition) -> Unit,
    private val query: String,
    private val handleBarcodeOverride: ((String) -> Unit)?,
    private val onBarcodeScanned: (String) -> Unit
) : (KeyEvent) -> Boolean {
    // Enter picks the only suggestion, otherwise submits a non-blank query as a barcode.
    override fun invoke(event: KeyEvent): Boolean {
        val isEnterKey = event.key == Key.Enter || event.key == Key.NumPadEnter
        // Other keys and key-up events return false so they are not consumed, and acting only on
        // KeyDown keeps one press from firing twice.
        if (!isEnterKey || event.type != KeyEventType.KeyDown) return false
        when {
            suggestions.size == 1 -> {
                val onProductSelected = handleSelectionOverride ?: onSelected
                onProductSelected(suggestions.first())
                return true
            }
            query.isNotBlank() -> {
                val onBarcode = handleBarcodeOverride ?: onBarcodeScanned
                onBarcode(query)
                return true
            }
        }
        // Reached with zero or several suggestions and a blank query.
        return false
    }
}
