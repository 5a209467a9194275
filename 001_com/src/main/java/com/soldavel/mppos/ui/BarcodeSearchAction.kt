/*
 * Looks up products by barcode through the API and writes the outcome into shared Compose state. A
 * single hit becomes the selected product and clears the search text. Any other count replaces the
 * suggestion list instead. Any error is swallowed and leaves the state as it was.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.network.ProductApi

class BarcodeSearchAction(
    private val api: ProductApi,
    private val barcode: String,
    private val selectedProduct: MutableState<ProductDefinition?>,
    private val productSearchQuery: MutableState<String>,
    private val productSuggestions: MutableState<List<ProductDefinition>>,
    private val isProductSuggestionsExpanded: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // Search by barcode
            val barcodeResults = api.getProducts(barcode = barcode)
            if (barcodeResults.size == 1) {
                // Perfect match — auto-select
                selectedProduct.value = barcodeResults.first()
                productSearchQuery.value = ""
            } else {
                // Multiple or no results — show in dropdown
                productSuggestions.value = barcodeResults
                // With zero results the old suggestions are replaced by an empty list and the
                // dropdown closes.
                isProductSuggestionsExpanded.value = barcodeResults.isNotEmpty()
            }
        } catch (e: Throwable) {
            // Silent fail for barcode search
        }
    }
}
