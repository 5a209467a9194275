/*
 * Submits a stock-out by setting one item's status to the chosen reason, with notes, and reports
 * the result in message as a text and flag pair, where true means success.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.network.ProductApi

suspend fun stockOutSubmit(
    api: ProductApi,
    item: StockItem,
    strOutSuccess: String,
    reason: MutableState<ItemStatus>,
    notes: MutableState<String>,
    message: MutableState<Pair<String, Boolean>?>,
    selectedItem: MutableState<StockItem?>,
    searchResults: MutableState<List<StockItem>>,
    searchQuery: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        val success = api.updateStockItemStatus(item.id, reason.value, notes.value)
        if (success) {
            message.value = strOutSuccess to true
            // On success the selection, search results, query and notes are reset so the form
            // starts empty for the next item; the reason is kept.
            selectedItem.value = null
            searchResults.value = emptyList()
            searchQuery.value = ""
            notes.value = ""
        } else {
            message.value = "Failed to update item" to false
        }
    } catch (e: Throwable) {
        message.value = (e.message ?: "Error") to false
    } finally {
        isLoading.value = false
    }
}
