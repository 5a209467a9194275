package com.soldavel.mppos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.ImeiGroup
import com.soldavel.mppos.ItemCondition
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.ScanMode
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.adjustment_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun InventoryAdjustmentScreen(onBack: () -> Unit) {
    val api = remember { ProductApi() }
    val selectedTab = remember { mutableStateOf(0) }
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val isLoading = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.adjustment_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            PrimaryTabRow(selectedTabIndex = selectedTab.value) {
                Tab(selected = selectedTab.value == 0, onClick = { selectedTab.value = 0; message.value = null }, text = { Text("Stock in") })
                Tab(selected = selectedTab.value == 1, onClick = { selectedTab.value = 1; message.value = null }, text = { Text("Stock out") })
            }
            if (isLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Green for success, red for failure.
                message.value?.let { (text, ok) ->
                    Text(text, color = if (ok) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
                if (selectedTab.value == 0) StockInTab(api, message, isLoading) else StockOutTab(api, message, isLoading)
            }
        }
    }
}

@Composable
private fun StockInTab(api: ProductApi, message: MutableState<Pair<String, Boolean>?>, isLoading: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val selectedProduct = remember { mutableStateOf<ProductDefinition?>(null) }
    val productSearchQuery = remember { mutableStateOf("") }
    val productSuggestions = remember { mutableStateOf<List<ProductDefinition>>(emptyList()) }
    val isProductSuggestionsExpanded = remember { mutableStateOf(false) }
    val serialNumbers = remember { mutableStateListOf<ImeiGroup>() }
    val condition = remember { mutableStateOf(ItemCondition.NEW) }
    val costPrice = remember { mutableStateOf("") }
    val sellPrice = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val qty = remember { mutableStateOf("1") }

    StockProductSearchField(api, selectedProduct, productSearchQuery, productSuggestions, isProductSuggestionsExpanded)
    val prod = selectedProduct.value ?: return
    if (prod.isSerialized) {
        ImeiInputList(serialNumbers, onAddImei = { addImei(serialNumbers, it) }, onRemoveGroup = { serialNumbers.remove(it) })
    } else {
        OutlinedTextField(value = qty.value, onValueChange = { qty.value = it }, label = { Text("Quantity") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ItemCondition.entries.forEach { c ->
            FilterChip(selected = condition.value == c, onClick = { condition.value = c }, label = { Text(c.name) })
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = costPrice.value, onValueChange = { costPrice.value = it }, label = { Text("Cost price") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
        OutlinedTextField(value = sellPrice.value, onValueChange = { sellPrice.value = it }, label = { Text("Selling price") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
    }
    OutlinedTextField(value = notes.value, onValueChange = { notes.value = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
    Button(
        onClick = {
            message.value = null
            isLoading.value = true
            scope.launch {
                StockAddCoroutine(prod, serialNumbers, "Stock added", "Error adding stock", condition, costPrice, sellPrice, notes, qty, api, message, selectedProduct, productSearchQuery, isLoading)()
            }
        },
        enabled = !isLoading.value && (!prod.isSerialized || serialNumbers.isNotEmpty()),
        modifier = Modifier.fillMaxWidth()
    ) { Text(stringResource(Res.string.add_save)) }
}

@Composable
private fun StockOutTab(api: ProductApi, message: MutableState<Pair<String, Boolean>?>, isLoading: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<StockItem>>(emptyList()) }
    val selectedItem = remember { mutableStateOf<StockItem?>(null) }
    val selectedProductDef = remember { mutableStateOf<ProductDefinition?>(null) }
    val reason = remember { mutableStateOf(ItemStatus.DAMAGED) }
    val notes = remember { mutableStateOf("") }
    val strNoItems = "No items found"
    val strSearchFailed = "Search failed"

    val search = {
        message.value = null
        selectedItem.value = null
        selectedProductDef.value = null
        scope.launch { searchStockOutItems(api, strNoItems, strSearchFailed, isLoading, searchQuery, searchResults, selectedItem, selectedProductDef, message) }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            label = { Text("IMEI, name or barcode") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
            trailingIcon = { IconButton(onClick = { search() }) { Icon(Icons.Default.Search, null) } },
            modifier = Modifier.weight(1f)
        )
        BarcodeScannerButton(ScanMode.IMEI, 0) { sc ->
            message.value = null
            selectedItem.value = null
            selectedProductDef.value = null
            searchQuery.value = sc
            scope.launch { searchStockOutItemsByText(api, strNoItems, strSearchFailed, sc, isLoading, searchResults, selectedItem, selectedProductDef, message) }
            true
        }
    }

    val item = selectedItem.value
    if (item == null) {
        // Several hits: the user picks one.
        searchResults.value.forEach { r ->
            POSCard(modifier = Modifier.clickable {
                selectedItem.value = r
                scope.launch {
                    try { loadStockOutProduct(api, r, selectedProductDef) } catch (e: Throwable) { message.value = (e.message ?: strSearchFailed) to false }
                }
            }) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(listOfNotNull(r.serialNumber, r.serialNumber2).joinToString(" / ").ifEmpty { "#${r.id}" }, fontWeight = FontWeight.Bold)
                    Text("${r.status.name} · × ${r.quantity}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        return
    }

    POSCard {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(selectedProductDef.value?.name ?: "…", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(listOfNotNull(item.serialNumber, item.serialNumber2).joinToString(" / ").ifEmpty { "× ${item.quantity}" })
            Text("${item.status.name} · ${item.condition.name} · ${item.sellingPrice}", style = MaterialTheme.typography.bodySmall)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ItemStatus.entries.filter { it != ItemStatus.IN_STOCK }.forEach { s ->
            FilterChip(selected = reason.value == s, onClick = { reason.value = s }, label = { Text(s.name) })
        }
    }
    OutlinedTextField(value = notes.value, onValueChange = { notes.value = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
    Button(
        onClick = {
            message.value = null
            isLoading.value = true
            scope.launch { stockOutSubmit(api, item, "Item taken out of stock", reason, notes, message, selectedItem, searchResults, searchQuery, isLoading) }
        },
        enabled = !isLoading.value,
        modifier = Modifier.fillMaxWidth()
    ) { Text(stringResource(Res.string.add_save)) }
}
