/*
 * Lets the user type a barcode or IMEI into a dialog and hands it to a callback, rather than
 * reading it from a camera. Two remembered state values drive it: tapping the button sets the flag
 * that shows the dialog, the field writes into the remembered text, and confirming passes that
 * text to onScanResult, whose answer decides whether the dialog closes.
 */
package com.soldavel.mppos

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.cancel
import org.jetbrains.compose.resources.stringResource

/**
 * onScanResult returns whether the value was accepted; on false the dialog stays open with the
 * text kept so it can be corrected.
 */
@Composable
fun BarcodeScannerButton(
    mode: ScanMode,
    currentCount: Int,
    onScanResult: (String) -> Boolean
) {
    var showManualInput by remember { mutableStateOf(false) }
    // Cancel and outside dismissal only clear showManualInput, so an unconfirmed entry is still
    // shown when the dialog reopens.
    var textValue by remember { mutableStateOf("") }

    // The button opens a dialog for entering a barcode by hand
    IconButton(onClick = { showManualInput = true }, modifier = Modifier.padding(horizontal = 2.dp), colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.onPrimaryContainer)) {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null)
    }

    if (showManualInput) {
        AlertDialog(
            onDismissRequest = { showManualInput = false },
            title = { Text(if (mode == ScanMode.IMEI) "IMEI" else "Barcode") },
            text = {
                OutlinedTextField(value = textValue, onValueChange = { textValue = it }, label = { Text(if (mode == ScanMode.IMEI) "IMEI" else "Barcode") }, singleLine = true)
            },
            confirmButton = {
                Button(onClick = {
                    if (onScanResult(textValue)) {
                        // The text is cleared only after acceptance, so the next opening starts
                        // empty.
                        textValue = ""
                        showManualInput = false
                    }
                }) { Text(stringResource(Res.string.add_save)) }
            },
            dismissButton = {
                TextButton(onClick = { showManualInput = false }) { Text(stringResource(Res.string.cancel)) }
            }
        )
    }
}
