/*
 * Looks up a device's history by IMEI, shows it in a card, and offers replacement or a hand-off to
 * returns. The IMEI text, result, error, loading flag and replacement inputs are remembered
 * MutableState values. Enter, a barcode scan and the search button all launch runWarrantySearch,
 * which fills history, error and isLoading through performSearch. Pressing Replace stores the
 * shown history in showReplaceDialog, which also controls whether the dialog is visible.
 * replaceWarrantyDevice receives the dialog inputs and the screen states to update. serials
 * formats a device's one or two serial numbers for display.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.DeviceHistory
import com.soldavel.mppos.ScanMode
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.formatDate
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.cancel
import fenriria.app.shared.generated.resources.screen_returns
import fenriria.app.shared.generated.resources.screen_warranty
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * A device's history by IMEI: where it came from, its sale and warranty state. Under warranty it
 * can be replaced by a new device (new IMEI) or handed to Returns.
 */
@Composable
fun WarrantyScreen(onBack: () -> Unit, onNavigateToReturn: (imei: String) -> Unit) {
    val scope = rememberCoroutineScope()
    val api = remember { ProductApi() }

    val serialInput = remember { mutableStateOf("") }
    val history = remember { mutableStateOf<DeviceHistory?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // Non-null means the dialog is open for that history. Setting it back to null closes the
    // dialog.
    val showReplaceDialog = remember { mutableStateOf<DeviceHistory?>(null) }
    val newSerial1 = remember { mutableStateOf("") }
    // Null, not empty, means there is no second IMEI. The field's onValueChange turns empty text
    // into null.
    val newSerial2 = remember { mutableStateOf<String?>(null) }
    val replacementNotes = remember { mutableStateOf("") }
    // A fixed English text, not a string resource, used as the error when the server finds no
    // device.
    val strNotFound = "Device not found"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.screen_warranty)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = serialInput.value,
                    onValueChange = { serialInput.value = it.replace("\n", "") },
                    label = { Text("IMEI") },
                    singleLine = true,
                    modifier = Modifier.weight(1f).onKeyEvent {
                        // Only KeyUp triggers a search, so one Enter press searches once instead
                        // of on both down and up. Returning true consumes the event, and blank
                        // input is ignored.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyUp && serialInput.value.isNotBlank()) {
                            scope.launch { runWarrantySearch(api, strNotFound, serialInput, history, error, isLoading) }
                            true
                        } else false
                    }
                )
                // The scan result replaces the field text before the search starts.
                // runWarrantySearch reads serialInput at its start, so it searches the scanned
                // value.
                BarcodeScannerButton(ScanMode.IMEI, 0) {
                    serialInput.value = it
                    scope.launch { runWarrantySearch(api, strNotFound, serialInput, history, error, isLoading) }
                    true
                }
                // The icon button is disabled for blank input or while a search or replacement is
                // loading.
                Button(
                    onClick = { scope.launch { runWarrantySearch(api, strNotFound, serialInput, history, error, isLoading) } },
                    enabled = serialInput.value.isNotBlank() && !isLoading.value
                ) { Icon(Icons.Default.Search, null) }
            }
            if (isLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // performSearch never clears history on error. After a failed search, the previous
            // device's card stays visible under the new error.
            history.value?.let { h ->
                POSCard {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // listOfNotNull drops missing parts. With brand null, name "X" and model
                        // "Y", the title is "X Y".
                        Text(listOfNotNull(h.productDef.brand, h.productDef.name, h.productDef.model).joinToString(" "),
                            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(serials(h.item))
                        Text(h.historyStatus, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        h.supplier?.let { Text("Supplier: ${it.name}") }
                        h.saleInvoice?.let { Text("Sold: ${it.invoiceNumber} · ${formatDate(it.dateTime)} · ${it.finalAmount}") }
                        (h.customer?.name ?: h.saleInvoice?.customerName)?.let { Text("Customer: $it") }
                        h.replacedFrom?.let { Text("Replaces: ${serials(it)}") }
                        h.replacedTo?.let { Text("Replaced by: ${serials(it)}") }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { showReplaceDialog.value = h }) { Text("Replace device") }
                            // The returns screen gets the device's first serial, or the typed text
                            // when that serial is null.
                            OutlinedButton(onClick = { onNavigateToReturn(h.item.serialNumber ?: serialInput.value) }) {
                                Text(stringResource(Res.string.screen_returns))
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog inputs are not cleared on dismiss or cancel, so reopening it shows the text
    // entered before.
    showReplaceDialog.value?.let { device ->
        AlertDialog(
            onDismissRequest = { showReplaceDialog.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            replaceWarrantyDevice(api, isLoading, showReplaceDialog, newSerial1, newSerial2, replacementNotes, history, error)
                        }
                    },
                    enabled = newSerial1.value.isNotBlank() && !isLoading.value
                ) { Text(stringResource(Res.string.add_save)) }
            },
            dismissButton = { TextButton(onClick = { showReplaceDialog.value = null }) { Text(stringResource(Res.string.cancel)) } },
            title = { Text("Replace ${serials(device.item)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = newSerial1.value, onValueChange = { newSerial1.value = it }, label = { Text("New IMEI 1") }, singleLine = true)
                    OutlinedTextField(
                        value = newSerial2.value ?: "",
                        onValueChange = { newSerial2.value = it.ifEmpty { null } },
                        label = { Text("New IMEI 2") },
                        singleLine = true
                    )
                    OutlinedTextField(value = replacementNotes.value, onValueChange = { replacementNotes.value = it }, label = { Text("Notes") })
                }
            }
        )
    }
}

/**
 * Joins the non-null serials with " / ". "A" and "B" give "A / B", "A" and null give "A", and two
 * nulls give an empty string.
 */
private fun serials(item: StockItem) = listOfNotNull(item.serialNumber, item.serialNumber2).joinToString(" / ")

/**
 * Looks the serial up; a serial the server doesn't know gives strNotFound as the error.
 */
suspend fun performSearch(
    serial: String,
    api: ProductApi,
    onSuccess: (DeviceHistory) -> Unit,
    onError: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
    strNotFound: String
) {
    setLoading(true)
    // The earlier error is cleared before the request, but the earlier history is kept.
    onError(null)
    try {
        // Surrounding whitespace is trimmed from the serial. A null result means the server does
        // not know the serial, and that maps to strNotFound.
        val found = api.getDeviceHistory(serial.trim())
        if (found != null) onSuccess(found) else onError(strNotFound)
    } catch (e: Throwable) {
        // An exception without a message passes null, which leaves no error text shown.
        onError(e.message)
    } finally {
        // finally resets loading after success, not found and exceptions alike.
        setLoading(false)
    }
}
