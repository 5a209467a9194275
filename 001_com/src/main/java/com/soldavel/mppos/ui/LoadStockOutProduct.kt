/*
 * Fetches the product definition for the given stock item's productId and stores it in the shared
 * selection state.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.network.ProductApi

/**
 * بارگیری تعریف محصول یک مورد انبار خروجی.
 */
internal suspend fun loadStockOutProduct(
    api: ProductApi,
    item: StockItem,
    selectedProductDef: MutableState<ProductDefinition?>
) {
    // If getProduct throws, the exception reaches the caller and the previous value is kept.
    selectedProductDef.value = api.getProduct(item.productId)
}
