/*
 * Builds stock records for one product from the tab's form state, sends them to the product API
 * one at a time, and then resets the form. Serialized products yield one record per IMEI group
 * with quantity 1, while other products yield a single record carrying the entered quantity. A
 * success or error message is written to the shared message state, and the loading flag is set
 * back to false whether or not the adds succeed.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.ImeiGroup
import com.soldavel.mppos.ItemCondition
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.network.ProductApi

/** کار پس‌زمینهٔ افزودن موجودی در StockInTab. */
class StockAddCoroutine(
    private val prod: ProductDefinition,
    private val serialNumbers: SnapshotStateList<ImeiGroup>,
    private val strAddSuccess: String,
    private val strErrAdding: String,
    private val condition: MutableState<ItemCondition>,
    private val costPrice: MutableState<String>,
    private val sellPrice: MutableState<String>,
    private val notes: MutableState<String>,
    private val qty: MutableState<String>,
    private val api: ProductApi,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val selectedProduct: MutableState<ProductDefinition?>,
    private val productSearchQuery: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Prices that do not parse as numbers become 0f, and every record is sent with id 0
            // and createdAt 0L.
            val itemsToAdd = if (prod.isSerialized) {
                serialNumbers.map { group ->
                    StockItem(
                        id = 0,
                        productId = prod.id,
                        serialNumber = group.imei1,
                        serialNumber2 = group.imei2,
                        quantity = 1,
                        condition = condition.value,
                        status = ItemStatus.IN_STOCK,
                        costPrice = costPrice.value.toFloatOrNull() ?: 0f,
                        sellingPrice = sellPrice.value.toFloatOrNull() ?: 0f,
                        notes = notes.value,
                        createdAt = 0L
                    )
                }
            } else {
                // A blank or non-numeric quantity such as "abc" falls back to 1, but "0" or "-2"
                // parse and are sent unchanged.
                val q = qty.value.toIntOrNull() ?: 1
                listOf(
                    StockItem(
                        id = 0,
                        productId = prod.id,
                        serialNumber = null,
                        quantity = q,
                        condition = condition.value,
                        status = ItemStatus.IN_STOCK,
                        costPrice = costPrice.value.toFloatOrNull() ?: 0f,
                        sellingPrice = sellPrice.value.toFloatOrNull() ?: 0f,
                        notes = notes.value,
                        createdAt = 0L
                    )
                )
            }

            // Items are added one after another, so if the third of five fails, the first two
            // remain added and the form below is not reset.
            itemsToAdd.forEach { api.addStockItem(it) }
            message.value = Pair(strAddSuccess, true)
            // The form is cleared only after every add succeeds, so a failure leaves the entered
            // IMEIs and prices in place for another try.
            serialNumbers.clear()
            qty.value = "1"
            costPrice.value = ""
            sellPrice.value = ""
            notes.value = ""
            selectedProduct.value = null
            productSearchQuery.value = ""
        } catch (e: Throwable) {
            // The exception's own message is shown when present, and the supplied error string
            // only when it is null.
            message.value = Pair((e.message ?: strErrAdding), false)
        } finally {
            isLoading.value = false
        }
    }
}
