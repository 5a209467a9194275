package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.Category
import com.soldavel.mppos.network.ProductApi

/*
Creates a category from the entered name, appends it to the list,
selects it and closes the dialog.
*/
class AddCategoryAction(
    private val api: ProductApi,
    private val newCatDelegate: MutableState<String>,
    private val categoriesDelegate: MutableState<List<Category>>,
    private val selectedCategoryDelegate: MutableState<Category?>,
    private val showAddCategoryDialogDelegate: MutableState<Boolean>
) {
    suspend fun run() {
        // A failed call propagates from here, leaving the list, selection and dialog unchanged.
        val c = api.addCategory(Category(0, newCatDelegate.value))
        // Appended before selecting, so the selected category is in the list.
        categoriesDelegate.value = categoriesDelegate.value + c
        selectedCategoryDelegate.value = c
        showAddCategoryDialogDelegate.value = false
    }
}
