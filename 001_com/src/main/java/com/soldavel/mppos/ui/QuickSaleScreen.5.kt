package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.ScanMode
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.quick_sale_product_imei
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

//Product & IMEI Section
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> ProductImeiSection(
    onAddNewProduct: () -> Unit,
    imei2State: MutableState<String?>,
    imei1State: MutableState<String>,
    isProductSuggestionsExpandedState: MutableState<Boolean>,
    selectedProductState: MutableState<T?>,
    productSearchQueryState: MutableState<String>,
    productSuggestionsState: MutableState<List<T>>,
    scope: CoroutineScope,
    api: ProductApi
) {
    // These delegates write through to the caller's MutableState objects, so edits here reach the
    // caller.
    var imei1 by imei1State
    var imei2 by imei2State
    var isProductSuggestionsExpanded by isProductSuggestionsExpandedState

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        POSSectionHeader(Icons.Default.QrCode, stringResource(Res.string.quick_sale_product_imei))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing splits the text at the first " / " only, so "111 / 222 / 3" gives imei1
            // "111" and imei2 "222 / 3". Deleting the separator sets imei2 back to null.
            OutlinedTextField(
                // Both IMEIs are shown in one field, separated by " / "
                value = imei2?.let { "$imei1 / $it" } ?: imei1,
                onValueChange = {
                    val parts = it.split(" / ", limit = 2)
                    imei1 = parts[0]
                    imei2 = parts.getOrNull(1)
                },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(Res.string.quick_sale_product_imei)) },
                leadingIcon = { Icon(Icons.Default.QrCode, contentDescription = null) },
                trailingIcon = {
                    if (imei1.isNotEmpty()) {
                        // Clearing resets both, so imei2 is never left behind without imei1.
                        IconButton(onClick = { imei1 = ""; imei2 = null }) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
            // A scan fills the first free slot: imei1 if blank, else imei2 if null. Once both are
            // set it returns false and nothing changes.
            BarcodeScannerButton(ScanMode.IMEI, listOfNotNull(imei1.ifBlank { null }, imei2).size) { scanned ->
                when {
                    // A blank imei1 takes the scan even when imei2 already holds a typed value.
                    imei1.isBlank() -> { imei1 = scanned; true }
                    imei2 == null -> { imei2 = scanned; true }
                    else -> false
                }
            }
        }

        // The same expanded state is handed to ProductSuggestionsMenu, so either the box or the
        // menu can open or close it.
        ExposedDropdownMenuBox(
            expanded = isProductSuggestionsExpanded,
            onExpandedChange = { isProductSuggestionsExpanded = it }
        ) {
            ProductSuggestionsMenu(selectedProductState, productSearchQueryState, productSuggestionsState, scope, api, isProductSuggestionsExpandedState)
        }

        TextButton(onClick = onAddNewProduct, modifier = Modifier.align(Alignment.End)) { }
    }
}
