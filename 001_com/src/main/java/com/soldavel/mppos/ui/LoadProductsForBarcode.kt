/*
 * Looks up products by barcode. A single match is selected directly and the query cleared;
 * otherwise the matches become suggestions, with the dropdown open only if there are any.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.network.ProductApi

internal suspend fun loadProductsForBarcode(
    api: ProductApi,
    barcode: String,
    selectedProduct: MutableState<ProductDefinition?>,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    isProductSuggestionsExpanded: MutableState<Boolean>
) {
    // Any failure from the lookup leaves every state unchanged.
    try {
        val foundProducts = api.getProducts(barcode = barcode)
        if (foundProducts.size == 1) {
            selectedProduct.value = foundProducts.first()
            productSearchQuery.value = ""
        } else {
            productSuggestions.value = foundProducts
            // Zero results store an empty list and collapse the dropdown.
            isProductSuggestionsExpanded.value = foundProducts.isNotEmpty()
        }
    } catch (_: Throwable) {
        // Failed lookups are ignored.
    }
}
