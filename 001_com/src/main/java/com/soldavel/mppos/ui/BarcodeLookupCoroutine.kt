package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.network.ProductApi

/**
 * جست‌وجوی کالا با بارکد: اگر فقط یک کالا پیدا شد آن را انتخاب می‌کند،
 * وگرنه فهرست پیشنهادها را در [productSuggestions] به‌روز می‌کند.
 */
class BarcodeLookupCoroutine(
    private val api: ProductApi,
    private val barcode: String,
    private val selectedProduct: MutableState<ProductDefinition?>,
    private val productSearchQuery: MutableState<String>,
    private val productSuggestions: MutableState<List<ProductDefinition>>,
    private val isProductSuggestionsExpanded: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // A failed lookup returns silently, leaving the selection and suggestions unchanged.
        val results = try {
            api.getProducts(barcode = barcode)
        } catch (e: Throwable) {
            return
        }
        try {
            // Only an exact single match is auto-selected. Zero or several results replace the
            // suggestions, and the list opens only when it is non-empty.
            if (results.size == 1) {
                selectedProduct.value = results.first()
                productSearchQuery.value = ""
            } else {
                productSuggestions.value = results
                isProductSuggestionsExpanded.value = results.isNotEmpty()
            }
        } catch (e: Throwable) {
            // خطا نادیده گرفته می‌شود
        }
    }
}
