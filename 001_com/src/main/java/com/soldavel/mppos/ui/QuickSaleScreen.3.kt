package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.ScanMode
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onImeiPasted(imei1: MutableState<String>, imei2: MutableState<String?>, it: String) {
    // A single pasted IMEI (no "/") replaces IMEI1 and clears IMEI2;
    // input containing "/" is ignored here.
    val cleaned = it.replace("\n", "").trim()
    if (!cleaned.contains("/")) {
        imei1.value = cleaned
        imei2.value = null
    }
}

@Composable
private fun clearImeiButton(imei1: MutableState<String>, imei2: MutableState<String?>) {
    if (imei1.value.isNotEmpty()) {
        // Both IMEIs are reset together so a second IMEI never outlives the first.
        IconButton(onClick = {
            imei1.value = ""
            imei2.value = null
        }) {
            Icon(Icons.Default.Close, contentDescription = "Clear")
        }
    }
}

private fun onImeiScanned(
    imei1: MutableState<String>,
    imei2: MutableState<String?>,
    it: String,
): Boolean {
    handleImeiScanned(imei1, imei2, it)
    return true
}

private fun onExpandedChange(
    isProductSuggestionsExpanded: MutableState<Boolean>,
    it: Boolean,
) {
    isProductSuggestionsExpanded.value = it
}

private fun onSearchChange(
    selectedProduct: MutableState<ProductDefinition?>,
    productSearchQuery: MutableState<String>,
    it: String,
) {
    // Any edit to the search text drops the current selection, so the field never shows a product
    // that no longer matches it. The write happens only when a product is set.
    if (selectedProduct.value != null) selectedProduct.value = null
    // Line breaks are stripped so pasted or scanned text stays on one line.
    productSearchQuery.value = it.replace("\n", "")
}

private fun onBarcodeScanned(
    scope: CoroutineScope,
    productSearchQuery: MutableState<String>,
    api: ProductApi,
    selectedProduct: MutableState<ProductDefinition?>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
    barcode: String,
): Boolean {
    // Put the barcode into the search field and look it up in the background.
    productSearchQuery.value = barcode
    // The lookup runs in the coroutine, so this callback returns at once and the result arrives
    // later through the shared states.
    scope.launch {
        quickSaleScreenBarcodeLookup(
            api,
            barcode,
            selectedProduct,
            productSearchQuery,
            productSuggestions,
            isProductSuggestionsExpanded,
        )
    }
    // Returns true for every barcode, before the lookup has finished.
    return true
}

@Composable
private fun productSearchRow(
    scope: CoroutineScope,
    api: ProductApi,
    selectedProduct: MutableState<ProductDefinition?>,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {

        // The clear button appears while either a product is chosen or text is typed, and clearing
        // resets both.
        if (selectedProduct.value != null || productSearchQuery.value.isNotEmpty()) {
            IconButton(onClick = {
                selectedProduct.value = null
                productSearchQuery.value = ""
            }) {
                Icon(Icons.Default.Close, contentDescription = "Clear")
            }
        }

        // Camera barcode scanner for the product search; each scan triggers a lookup.
        BarcodeScannerButton(
            mode = ScanMode.GENERAL,
            currentCount = if (selectedProduct.value != null) 1 else 0,
            onScanResult = remember(scope, api) {
                { barcode: String ->
                    onBarcodeScanned(
                        scope,
                        productSearchQuery,
                        api,
                        selectedProduct,
                        productSuggestions,
                        isProductSuggestionsExpanded,
                        barcode,
                    )
                }
            },
        )

        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isProductSuggestionsExpanded.value)
    }
}

@Composable
private fun productName(p: ProductDefinition) {
    // A null brand still leaves the separating space: brand null and name "Case" render as "
    // Case".
    Text((p.brand ?: "") + " " + p.name)
}

private fun onProductSelected(
    p: ProductDefinition,
    selectedProduct: MutableState<ProductDefinition?>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
) {
    selectedProduct.value = p
    // The suggestion list closes once a product is chosen.
    isProductSuggestionsExpanded.value = false
}
