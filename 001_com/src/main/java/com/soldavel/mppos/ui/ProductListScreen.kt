/*
 * Shows the product catalogue as a searchable list. Typing in the search field or toggling the
 * inactive chip restarts a delayed fetch from ProductApi, and the results fill a lazy column of
 * clickable cards. Categories are loaded once on entry and are used only to put a category name on
 * each row. All state lives in remembered Compose state inside ProductListScreen. ProductRow holds
 * no state and reports taps through the onEdit callback.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.Category
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.screen_products
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Duration.Companion.milliseconds

/**
 * Navigation is left to the caller: onEdit receives the tapped product, and onAdd and onBack are
 * called by the top-bar buttons.
 */
@Composable
fun ProductListScreen(
    onEdit: (ProductDefinition) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit
) {
    // Starts empty, so the list is blank until the first fetch finishes. A failed fetch does not
    // touch it, so the previous results stay on screen.
    var products by remember { mutableStateOf<List<ProductDefinition>>(emptyList()) }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var showInactive by remember { mutableStateOf(false) }
    // True only while a product request is running. It drives the progress bar.
    var isLoading by remember { mutableStateOf(false) }
    // Holds the message of the last failed fetch, and null hides the error text. A successful
    // fetch sets it back to null.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // One ProductApi is kept across recompositions and shared by both effects below.
    val api = remember { ProductApi() }

    // Keyed on Unit, so categories load once when the screen enters composition. A failure is only
    // printed, which leaves categories empty and every row without a category name.
    LaunchedEffect(Unit) {
        try { categories = api.getCategories() } catch (e: Throwable) { e.printStackTrace() }
    }

    // The server matches name, brand and barcode; inactive products come only with all = true.
    LaunchedEffect(query, showInactive) {
        // Works as a debounce. Each change to query or showInactive cancels the running effect and
        // starts a new one, so typing "abc" quickly sends one request for "abc" after 300 ms of
        // quiet, not three requests.
        delay(300.milliseconds)
        isLoading = true
        try {
            // The query is trimmed and a blank result becomes null, so "  " fetches with no search
            // filter instead of searching for spaces.
            products = api.getProducts(search = query.trim().ifBlank { null }, all = showInactive)
            errorMessage = null
        } catch (e: Throwable) {
            errorMessage = e.message
        } finally {
            // Runs after both success and failure, so the progress bar never stays on after an
            // error.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.screen_products), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = {
                    Button(onClick = onAdd) {
                        Icon(Icons.Default.Add, null)
                        Text("Add product")
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Name, brand or barcode") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // Flipping the chip changes one key of the fetch effect, so the list reloads with
                // or without inactive products.
                FilterChip(selected = showInactive, onClick = { showInactive = !showInactive }, label = { Text("Show inactive") })
            }
            // The bar appears above the list while a fetch runs, and the previous results stay
            // visible below it.
            if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row is keyed by its product id, so a row keeps its identity when a new
                // search reorders the list.
                items(
                    products.size,
                    key = ItemKeyAdapter({ (it as ProductDefinition).id }, products),
                    contentType = ItemContentTypeAdapter(ItemContentTypeDefault, products)
                ) { index ->
                    val product = products[index]
                    // The category name comes from a linear search of the loaded categories for
                    // each row. If none matches, or categories have not loaded, null is passed and
                    // the row leaves the name out. A tap forwards this row's product to onEdit.
                    ProductRow(product, categories.find { it.id == product.categoryId }?.name) { onEdit(product) }
                }
            }
        }
    }
}

/**
 * Renders one product as a card, and the whole card is the tap target.
 */
@Composable
private fun ProductRow(product: ProductDefinition, categoryName: String?, onClick: () -> Unit) {
    POSCard(modifier = Modifier.clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(product.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // SpaceBetween pushes the Inactive label to the right edge. The label appears only
                // when isActive is false.
                if (!product.isActive) Text("Inactive", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            }
            // listOfNotNull drops the missing parts. A product with brand "X", no model, category
            // "Phones" and isSerialized true shows "X · Phones · IMEI", and the line is skipped
            // when nothing remains.
            val details = listOfNotNull(product.brand, product.model, categoryName, if (product.isSerialized) "IMEI" else null)
            if (details.isNotEmpty()) Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            // Barcodes are joined with commas, and the line is left out when the product has none.
            if (product.barcodes.isNotEmpty()) Text(product.barcodes.joinToString(", "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            // The threshold line is always shown, including for inactive products.
            Text("Low stock at ${product.lowStockThreshold}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
        }
    }
}
