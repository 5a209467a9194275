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
    private val newCat: MutableState<String>,
    private val categories: MutableState<List<Category>>,
    private val selectedCategory: MutableState<Category?>,
    private val showAddCategoryDialog: MutableState<Boolean>
) {
    suspend fun run() {
        // A failed call propagates from here, leaving the list, selection and dialog unchanged.
        val c = api.addCategory(Category(0, newCat.value))
        // Appended before selecting, so the selected category is in the list.
        categories.value = categories.value + c
        selectedCategory.value = c
        showAddCategoryDialog.value = false
    }
}
