package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

/**
 * Text field that shows either the chosen product or the typed query, with a suggestion dropdown
 * anchored to it. The handlers are remembered without keys, so the MutableState objects passed in
 * must stay the same instances while this stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
private fun ExposedDropdownMenuBoxScope.productSearchField(
    selectedProduct: MutableState<ProductDefinition?>,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    scope: CoroutineScope,
    api: ProductApi,
    isProductSuggestionsExpanded: MutableState<Boolean>,
    ) {
    // A chosen product is shown as "[brand] name" instead of the typed query
    val displayValue = if (selectedProduct.value != null) {
        "[${selectedProduct.value?.brand ?: ""}] ${selectedProduct.value?.name}"
    } else {
        // With nothing selected, the field shows the raw query exactly as typed.
        productSearchQuery.value
    }

    OutlinedTextField(
        value = displayValue,
        onValueChange = remember { { newValue: String ->
            onSearchQueryChange(selectedProduct, productSearchQuery, newValue)
        } },
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable).fillMaxWidth()
            .onPreviewKeyEvent(remember { quickSaleKeyHandler(productSuggestions, selectedProduct, productSearchQuery) }),
        label = { Text("Search Product (Press Enter)") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = { productSearchTrailingIcon(scope, api, selectedProduct, productSearchQuery, productSuggestions, isProductSuggestionsExpanded) },
        shape = RoundedCornerShape(16.dp),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
    )

    // The menu is only composed while there are suggestions, so an expanded flag left true over an
    // empty list shows nothing.
    if (productSuggestions.value.isNotEmpty()) {
        // Dismissing only collapses the menu; the suggestions and selection are left as they are.
        ExposedDropdownMenu(
            expanded = isProductSuggestionsExpanded.value,
            onDismissRequest = remember { { isProductSuggestionsExpanded.value = false } }
        ) {
            suggestionMenuItems(productSuggestions, selectedProduct, isProductSuggestionsExpanded)
        }
    }
}

@Composable
private fun ColumnScope.suggestionMenuItems(
    productSuggestions: MutableState<List<ProductDefinition>>,
    selectedProduct: MutableState<ProductDefinition?>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
) {
    // Keying on p makes each click handler select the product now at that position, not one from
    // an earlier list.
    productSuggestions.value.forEach { p ->
        DropdownMenuItem(
            text = { suggestionItemText(p) },
            onClick = remember(p) { { selectSuggestion(p, selectedProduct, isProductSuggestionsExpanded) } }
        )
    }
}
