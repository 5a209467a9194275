/*
 * Reads every form field from the caller's shared Compose state holders at the moment run is
 * called and sends one product to the API. The outcome goes back through the same holders: the
 * saved callback on success, or the error message on failure, with the loading flag cleared after
 * either.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.soldavel.mppos.Category
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.network.ProductApi

/*
Builds a product from the form state and adds it, or updates the product being edited.
Any failure is shown through the error message; loading is cleared in every case.
*/
class SaveProductAction(
    private val editingProduct: ProductDefinition?,
    private val barcodes: SnapshotStateList<String>,
    private val api: ProductApi,
    private val onProductSaved: () -> Unit,
    private val name: MutableState<String>,
    private val brand: MutableState<String>,
    private val model: MutableState<String>,
    private val selectedCategory: MutableState<Category?>,
    private val isSerialized: MutableState<Boolean>,
    private val isActive: MutableState<Boolean>,
    private val lowStockThreshold: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // An empty or non-numeric threshold such as "abc" becomes 0, while "5" becomes 5.
            // Blank brand or model text is sent as null, and new products use id 0.
            val product =
                ProductDefinition(
                    id = editingProduct?.id ?: 0,
                    name = name.value,
                    barcodes = barcodes.toList(),
                    brand = brand.value.takeIf { it.isNotBlank() },
                    model = model.value.takeIf { it.isNotBlank() },
                    categoryId = selectedCategory.value?.id,
                    isSerialized = isSerialized.value,
                    isActive = isActive.value,
                    lowStockThreshold = lowStockThreshold.value.toIntOrNull() ?: 0
                )
            // A null editingProduct means create, and anything else updates by that product's id.
            if (editingProduct == null) {
                api.addProduct(product)
            } else {
                api.updateProduct(editingProduct.id, product)
            }
            // Reached only when the API call returns without throwing.
            onProductSaved()
        } catch (e: Throwable) {
            // The message can be null if the exception has none.
            errorMessage.value = e.message
        } finally {
            isLoading.value = false
        }
    }
}
