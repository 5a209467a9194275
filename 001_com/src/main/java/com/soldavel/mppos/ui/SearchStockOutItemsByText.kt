/*
 * Follows the same search flow as the query-state variant. It takes the search text as a parameter
 * instead, and names that text in the no-items message.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.network.ProductApi

/**
 * جستجوی موجودی انبار برای خروج از یک متن مشخص.
 *
 * * یک نتیجه تک‌مورد، انتخاب می‌شود و تعریف محصول آن بارگیری می‌شود.
 */
internal suspend fun searchStockOutItemsByText(
    api: ProductApi,
    strNoItems: String,
    strSearchFailed: String,
    sc: String,
    isLoading: MutableState<Boolean>,
    searchResults: MutableState<List<StockItem>>,
    selectedItem: MutableState<StockItem?>,
    selectedProductDef: MutableState<ProductDefinition?>,
    message: MutableState<Pair<String, Boolean>?>
) {
    isLoading.value = true
    try {
        // A failure in either searchItems or getProduct is reported as strSearchFailed. If
        // getProduct fails, searchResults already holds the new list.
        val results = api.searchItems(sc.trim())
        searchResults.value = results
        // Exactly one hit is selected and its product loaded. With no hits, the message puts the
        // untrimmed sc after strNoItems and a colon, e.g. "No items: abc ".
        if (searchResults.value.size == 1) {
            selectedItem.value = searchResults.value[0]
            selectedProductDef.value = api.getProduct(checkNotNull(selectedItem.value).productId)
        } else if (searchResults.value.isEmpty()) message.value = "$strNoItems: $sc" to false
    } catch (e: Throwable) { message.value = strSearchFailed to false
    } finally { isLoading.value = false }
}
