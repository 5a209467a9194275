/*
 * Runs a trimmed text search using the shared query state. The results, the loading flag and any
 * user message are written into Compose-held state for a UI to observe.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.network.ProductApi

/**
 * جستجوی موجودی انبار برای خروج با متن جستجوی فعلی.
 *
 * * یک نتیجه تک‌مورد، انتخاب می‌شود و تعریف محصول آن بارگیری می‌شود.
 */
internal suspend fun searchStockOutItems(
    api: ProductApi,
    strNoItems: String,
    strSearchFailed: String,
    isLoading: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<StockItem>>,
    selectedItem: MutableState<StockItem?>,
    selectedProductDef: MutableState<ProductDefinition?>,
    message: MutableState<Pair<String, Boolean>?>
) {
    // The finally block clears this flag again, even when the search or the product lookup fails.
    isLoading.value = true
    try {
        val results = api.searchItems(searchQuery.value.trim())
        searchResults.value = results
        // Exactly one hit is auto-selected and its product loaded. Two or more hits leave the
        // selection unchanged. Zero hits post strNoItems, flagged false.
        if (searchResults.value.size == 1) {
            selectedItem.value = searchResults.value[0]
            selectedProductDef.value = api.getProduct(checkNotNull(selectedItem.value).productId)
        } else if (searchResults.value.isEmpty()) message.value = strNoItems to false
    } catch (e: Throwable) { message.value = strSearchFailed to false
    } finally { isLoading.value = false }
}
