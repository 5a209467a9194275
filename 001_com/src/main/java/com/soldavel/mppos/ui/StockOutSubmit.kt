package com.soldavel.mppos.ui

suspend fun stockOutSubmit(
    api: com.soldavel.mppos.network.ProductApi,
    item: com.soldavel.mppos.StockItem,
    strOutSuccess: String,
    reason: androidx.compose.runtime.MutableState<com.soldavel.mppos.ItemStatus>,
    notes: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    selectedItem: androidx.compose.runtime.MutableState<com.soldavel.mppos.StockItem?>,
    searchResults: androidx.compose.runtime.MutableState<List<com.soldavel.mppos.StockItem>>,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val success = api.updateStockItemStatus(item.id, reason.value, notes.value)
        if (success) {
            message.value = strOutSuccess to true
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
