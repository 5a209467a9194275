/*
 * Runs the return of sold items. The screen finds a sale by IMEI or from recent invoices, shows
 * its lines as selectable cards, and collects the chosen lines with a refund amount, method and
 * notes for submission. State lives in remembered MutableState holders and a SnapshotStateList
 * that are passed to top-level helpers. refreshRecent fills the recent list, invoiceItemClick
 * loads one sale with product and serial names, and the submit step receives every holder it
 * needs. A sale opens only after invoiceItemClick has filled the name maps and cleared the
 * previous selection.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ReturnItemRequest
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.ScanMode
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.screen_returns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Return of some lines of a sale: found by the device's IMEI or picked from the recent invoices;
 * the chosen lines go back to stock and the refund is recorded. A prefilled IMEI (from Warranty)
 * is searched once and handed back through onImeiUsed.
 */
@Composable
fun ReturnScreen(onBack: () -> Unit, prefillImei: String? = null, onImeiUsed: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    // One ProductApi is kept across recompositions and shared with every helper below.
    val api = remember { ProductApi() }

    val searchQuery = remember { mutableStateOf("") }
    val saleData = remember { mutableStateOf<SaleData?>(null) }
    // This is a snapshot list, so adding or removing a line recomposes the submit button's enabled
    // state.
    val returnItems = remember { mutableStateListOf<ReturnItemRequest>() }
    val refundAmount = remember { mutableStateOf("") }
    val refundMethod = remember { mutableStateOf(PaymentMethod.CASH) }
    val notes = remember { mutableStateOf("") }
    // Null hides the message strip.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val recentInvoices = remember { mutableStateOf<List<Invoice>>(emptyList()) }
    // Maps a product id to its name, filled each time a sale is opened.
    val productsMap = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // Maps a stock item id to its serial text, such as "SN1 / SN2".
    val stockItemsMap = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val strSuccess = "Return recorded"

    // The IMEI is trimmed before the lookup, but the not-found text shows it untrimmed. Any thrown
    // error puts its message on screen. An exception with no message sets null and so shows
    // nothing.
    val search: (String) -> Unit = { imei ->
        scope.launch {
            try {
                val found = api.getSaleByImei(imei.trim())
                if (found == null) errorMessage.value = "No sale of $imei"
                else invoiceItemClick(scope, api, found.invoice, returnItems, saleData, refundAmount, productsMap, stockItemsMap)
            } catch (e: Throwable) {
                errorMessage.value = e.message
            }
        }
    }

    // refreshRecent launches into the remembered scope, so this effect returns at once and the
    // fetch is not tied to it.
    LaunchedEffect(Unit) { refreshRecent(scope, api, recentInvoices) }
    // Keyed on prefillImei, so each new value is searched once. onImeiUsed is called as soon as
    // the search is launched, before its result arrives.
    LaunchedEffect(prefillImei) {
        if (prefillImei != null) {
            searchQuery.value = prefillImei
            search(prefillImei)
            onImeiUsed()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.screen_returns)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it.replace("\n", "") },
                    label = { Text("IMEI") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                BarcodeScannerButton(ScanMode.IMEI, 0) { searchQuery.value = it; search(it); true }
                // The search button is disabled for blank text, but the scanner path above
                // searches whatever it delivers.
                Button(onClick = { search(searchQuery.value) }, enabled = searchQuery.value.isNotBlank()) {
                    Icon(Icons.Default.Search, null)
                }
            }
            if (isLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // ReturnSubmit puts its success text here too.
            errorMessage.value?.let { msg ->
                Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.medium) {
                    Text(msg, modifier = Modifier.padding(12.dp))
                }
                // Keyed on the message text, so a new message restarts the effect, while setting
                // the same text again does not.
                LaunchedEffect(msg) { ClearErrorMessageAfterDelay(errorMessage)() }
            }

            val data = saleData.value
            // With no sale open, the recent invoices are listed. Opening one swaps the whole
            // section for its lines and the refund form.
            if (data == null) {
                Text("Recent invoices", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                val rowContent = InvoiceItemContent(recentInvoices.value, scope, api, returnItems, saleData, refundAmount, productsMap, stockItemsMap)
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    items(recentInvoices.value.size) { index -> rowContent(this, index) }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${data.invoice.invoiceNumber} · ${data.invoice.customerName ?: ""} · ${data.invoice.finalAmount}",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // Going back clears only saleData. The chosen lines and the refund text stay
                    // until another invoice is opened, when invoiceItemClick resets them.
                    TextButton(onClick = { saleData.value = null }) { Text("Recent invoices") }
                }
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Whatever value the item content reports through this callback overwrites the
                    // refund text, replacing any amount typed by hand.
                    items(data.items.size) { index ->
                        ReturnScreenItemContent(index, data.items, returnItems, data, productsMap.value, stockItemsMap.value) {
                            refundAmount.value = it.toString()
                        }
                    }
                }
                // The refund stays free text. The decimal keyboard is only a hint, and nothing
                // here checks that the text parses.
                OutlinedTextField(
                    value = refundAmount.value,
                    onValueChange = { refundAmount.value = it },
                    label = { Text("Refund") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only these four methods are offered for a refund, and CASH is preselected by
                    // the holder's initial value.
                    listOf(PaymentMethod.CASH, PaymentMethod.CARD, PaymentMethod.ELECTRONIC, PaymentMethod.DEBT).forEach { method ->
                        FilterChip(selected = refundMethod.value == method, onClick = { refundMethod.value = method }, label = { Text(method.name) })
                    }
                }
                OutlinedTextField(
                    value = notes.value,
                    onValueChange = { notes.value = it },
                    label = { Text("Notes") },
                    modifier = Modifier.fillMaxWidth()
                )
                // isLoading is raised before launching, which disables this button at once so a
                // second submit cannot start while the first runs. The button also needs at least
                // one chosen line.
                Button(
                    onClick = {
                        isLoading.value = true
                        scope.launch(block = ReturnSubmit(data, returnItems, api, strSuccess, refundAmount, refundMethod, notes, saleData,
                            searchQuery, errorMessage, scope, recentInvoices, isLoading))
                    },
                    enabled = returnItems.isNotEmpty() && !isLoading.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(Res.string.screen_returns), fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * A failure only prints the error, so the list keeps whatever it held before, which is empty on
 * the first load.
 */
internal fun refreshRecent(scope: CoroutineScope, api: ProductApi, recentInvoices: MutableState<List<Invoice>>) {
    scope.launch {
        try {
            recentInvoices.value = api.getRecentInvoices()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/**
 * Opens the invoice for a return: its lines with product names and IMEIs, nothing chosen yet.
 */
internal fun invoiceItemClick(
    scope: CoroutineScope,
    api: ProductApi,
    inv: Invoice,
    returnItems: SnapshotStateList<ReturnItemRequest>,
    saleData: MutableState<SaleData?>,
    refundAmount: MutableState<String>,
    productsMap: MutableState<Map<Int, String>>,
    stockItemsMap: MutableState<Map<Int, String>>,
) {
    scope.launch {
        try {
            // A null sale ends the coroutine with nothing changed, so any sale already open stays
            // in place.
            val data = api.getSale(inv.id) ?: return@launch
            // Makes one getProduct call per distinct product id, one after another. If any call
            // fails, the catch below skips the rest and the screen keeps its previous sale.
            productsMap.value = data.items.map { it.productId }.distinct().associateWith { api.getProduct(it).name }
            // Lines with no stock item are skipped. For the others, the two serial numbers are
            // joined with " / " and a null one is dropped, so one serial shows alone and two show
            // as "A / B".
            stockItemsMap.value = data.items.mapNotNull { it.stockItemId }.distinct().associateWith { id ->
                api.getStockItem(id).let { listOfNotNull(it.serialNumber, it.serialNumber2).joinToString(" / ") }
            }
            // The name maps are already filled, and the selections and refund are reset before
            // saleData is set, so the new sale first draws with names ready and nothing chosen.
            returnItems.clear()
            refundAmount.value = ""
            saleData.value = data
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/**
 * One line of the sale: ticked, it is returned whole, or as many as typed when it was sold by
 * quantity.
 */
@Composable
fun ReturnItemCard(
    item: InvoiceItem,
    productName: String,
    stockItemName: String?,
    isSelected: Boolean,
    onQuantityChanged: (Int) -> Unit,
    onRemove: (Int) -> Unit
) {
    // Keyed on item.id, so the typed quantity starts over at the sold quantity whenever the card
    // shows a different line; a line sold as 3 starts at "3".
    var quantity by remember(item.id) { mutableStateOf(item.quantity.toString()) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = if (isSelected) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors()
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Ticking reports the typed quantity and counts unparsable text as 0, so "2" gives 2
            // and "x" gives 0. Unticking always reports 0.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { checked -> onQuantityChanged(if (checked) quantity.toIntOrNull() ?: 0 else 0) }
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(productName, fontWeight = FontWeight.Bold)
                stockItemName?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text("${item.quantity} × ${item.unitPrice}", style = MaterialTheme.typography.bodySmall)
            }
            // The quantity field appears for lines with no stock item or a quantity above 1. A
            // single serialized unit has no field and is returned with its starting quantity of 1.
            if (item.stockItemId == null || item.quantity > 1) {
                OutlinedTextField(
                    value = quantity,
                    onValueChange = {
                        quantity = it
                        if (isSelected) onQuantityChanged(it.toIntOrNull() ?: 0)
                    },
                    label = { Text("Qty") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(0.25f)
                )
            }
        }
    }
}
