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
    private val nameDelegate: MutableState<String>,
    private val brandDelegate: MutableState<String>,
    private val modelDelegate: MutableState<String>,
    private val selectedCategoryDelegate: MutableState<Category?>,
    private val isSerializedDelegate: MutableState<Boolean>,
    private val isActiveDelegate: MutableState<Boolean>,
    private val lowStockThresholdDelegate: MutableState<String>,
    private val errorMessageDelegate: MutableState<String?>,
    private val isLoadingDelegate: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // Id 0 marks a new product; an edit keeps the existing id. A blank brand or model is
            // sent as null, and a threshold that is empty, non-numeric or outside Int range, such
            // as "abc", is sent as 0.
            val product =
                ProductDefinition(
                    id = editingProduct?.id ?: 0,
                    name = nameDelegate.value,
                    barcodes = barcodes.toList(),
                    brand = brandDelegate.value.takeIf { it.isNotBlank() },
                    model = modelDelegate.value.takeIf { it.isNotBlank() },
                    categoryId = selectedCategoryDelegate.value?.id,
                    isSerialized = isSerializedDelegate.value,
                    isActive = isActiveDelegate.value,
                    lowStockThreshold = lowStockThresholdDelegate.value.toIntOrNull() ?: 0
                )
            if (editingProduct == null) {
                api.addProduct(product)
            } else {
                api.updateProduct(editingProduct.id, product)
            }
            // Reached only after the add or update returns; if this callback throws, that is shown
            // as an error too.
            onProductSaved()
        } catch (e: Throwable) {
            // A failure with no message leaves the error message null.
            errorMessageDelegate.value = e.message
        } finally {
            isLoadingDelegate.value = false
        }
    }
}
