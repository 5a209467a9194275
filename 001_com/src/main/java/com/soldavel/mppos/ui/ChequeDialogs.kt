/*
 * A Compose dialog that collects a batch of incoming cheques and hands them to the caller as one
 * list. On entry it loads banks from ProductApi into a state list. The user picks a bank from a
 * dropdown, or adds one through a nested dialog that inserts it, reloads the list and selects it.
 * The user then enters a number and an amount and picks a due date in a DatePickerDialog. "Add
 * cheque" checks these fields and appends a Cheque to the remembered list, which is shown below
 * with delete buttons. The confirm button passes a snapshot of that list to onChequesConfirmed.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.Bank
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.formatDate
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.cancel
import fenriria.app.shared.generated.resources.cheque_dialog_confirm_all
import fenriria.app.shared.generated.resources.cheque_dialog_select_bank
import fenriria.app.shared.generated.resources.cheque_dialog_select_date
import org.jetbrains.compose.resources.stringResource
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChequeEntryDialog(
    onDismiss: () -> Unit,
    onChequesConfirmed: (List<Cheque>) -> Unit,
    initialCheques: List<Cheque> = emptyList()
) {
    // initialCheques is copied only on the first composition, because remember has no key; later
    // changes to the argument do not reach this list.
    val cheques = remember { mutableStateListOf<Cheque>().apply { addAll(initialCheques) } }
    val banks = remember { mutableStateListOf<Bank>() }
    var selectedBank by remember { mutableStateOf<Bank?>(null) }
    var isBankExpanded by remember { mutableStateOf(false) }
    var chequeNumber by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var showDatePicker by remember { mutableStateOf(false) }
    val datePickerState = rememberDatePickerState()
    // This is 0L until the user picks a date. The due date field then shows the placeholder, and a
    // cheque added at that point gets dueDate 0.
    val selectedDate = datePickerState.selectedDateMillis ?: 0L
    // The read-only due date field takes the mouse press itself; its release opens the picker.
    val dueDateInteraction = remember { MutableInteractionSource() }
    // The key is the remembered source, so this collector starts once and runs for as long as the
    // dialog stays composed.
    LaunchedEffect(dueDateInteraction) { dueDateInteraction.interactions.collect { if (it is PressInteraction.Release) showDatePicker = true } }
    var showAddBankDialog by remember { mutableStateOf(false) }
    var newBankName by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // It is remembered so every recomposition and every click handler uses the same ProductApi
    // instance.
    val api = remember { ProductApi() }

    // This runs once when the dialog enters composition. If the fetch fails, the trace is printed
    // and banks stays empty, so the dropdown offers nothing until a bank is added.
    LaunchedEffect(Unit) {
        try {
            val fetchedBanks = api.getBanks()
            banks.clear()
            banks.addAll(fetchedBanks)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Add Bank Dialog
    if (showAddBankDialog) {
        AlertDialog(
            onDismissRequest = { showAddBankDialog = false },
            confirmButton = { 
                TextButton(onClick = {
                    if (newBankName.isNotBlank()) {
                        // The insert and reload run in the composition's scope, so they are
                        // cancelled if the dialog leaves composition before they finish.
                        scope.launch {
                            try {
                                api.insertBank(Bank(0, newBankName))
                                val fetchedBanks = api.getBanks()
                                banks.clear()
                                banks.addAll(fetchedBanks)
                                // The new bank is found again by exact name in the reloaded list,
                                // and the first match wins. If no bank matches, first throws and
                                // the catch below handles it. The add dialog then stays open, the
                                // error is only printed, and the typed name stays in the field.
                                selectedBank = fetchedBanks.first { it.name == newBankName }
                                showAddBankDialog = false
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }
                }) { Text(stringResource(Res.string.add_save)) }
            },
            dismissButton = {
                TextButton(onClick = { showAddBankDialog = false }) { Text(stringResource(Res.string.cancel)) }
            },
            title = { Text("Add bank") },
            text = {
                OutlinedTextField(
                    value = newBankName,
                    onValueChange = { newBankName = it },
                    label = { Text("Bank name") }
                )
            }
        )
    }

    // Both buttons only close the picker. The DatePicker writes the selection into datePickerState
    // as the user taps, so the chosen date remains even after Cancel.
    if (showDatePicker) {
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = { TextButton(onClick = { showDatePicker = false }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text(stringResource(Res.string.cancel)) } }
        ) { DatePicker(state = datePickerState) }
    }

    // toList passes a copy, so the caller never holds the live state list. The button label totals
    // the current cheques on each recomposition.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        Button(onClick = { onChequesConfirmed(cheques.toList()) }) {
            // Float amounts are summed as the decimals they show, e.g. 10.1 and 2.25 give "12.35".
            Text(stringResource(Res.string.cheque_dialog_confirm_all, cheques.sumOf { it.amount.toString().toBigDecimal() }.toPlainString()))
        }
    }, dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } }, title = { Text("Cheques") }, text = {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Bank Selection with Add Button
                ExposedDropdownMenuBox(
                    expanded = isBankExpanded,
                    onExpandedChange = { isBankExpanded = it },
                    modifier = Modifier.weight(1f)
                ) {
                    // The field is read-only and the anchor is PrimaryNotEditable, so tapping it
                    // toggles the menu through onExpandedChange instead of opening a keyboard.
                    OutlinedTextField(
                        value = selectedBank?.name ?: stringResource(Res.string.cheque_dialog_select_bank),
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Bank") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isBankExpanded) },
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = isBankExpanded,
                        onDismissRequest = { isBankExpanded = false }
                    ) {
                        // The dropdown reads the banks state list directly, so the reload after an
                        // insert updates the menu without extra work.
                        banks.forEach { bank ->
                            DropdownMenuItem(
                                text = { Text(bank.name) },
                                onClick = {
                                    selectedBank = bank
                                    isBankExpanded = false
                                }
                            )
                        }
                    }
                }

                // This opens the nested add-bank dialog. The name typed in an earlier attempt is
                // not cleared here.
                IconButton(onClick = { showAddBankDialog = true }) { Icon(Icons.Default.Add, contentDescription = "Add bank") }
            }
            OutlinedTextField(
                value = chequeNumber,
                onValueChange = { chequeNumber = it },
                label = { Text("Cheque number") },
                modifier = Modifier.fillMaxWidth()
            )
            Row {
                // The text is kept raw and parsed only when a cheque is added, so any string can
                // be typed here.
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it },
                    label = { Text("Amount") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // It shows the picked date through formatDate. The press collector above opens the
                // picker, because the read-only field consumes the press itself.
                OutlinedTextField(
                    value = if (selectedDate > 0) selectedDate.formatDate() else stringResource(Res.string.cheque_dialog_select_date),
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Due date") },
                    interactionSource = dueDateInteraction,
                    modifier = Modifier.weight(1f)
                )
            }

            // A bank, a non-blank number and an amount above zero are required; the due date is
            // not. An unparsable amount becomes 0 and is silently rejected. For example, "12,5"
            // fails toFloatOrNull, while "10.1" becomes 10.1f and is accepted.
            Button(
                onClick = {
                    val amt = amount.toFloatOrNull() ?: 0f
                    if (selectedBank != null && chequeNumber.isNotBlank() && amt > 0) {
                        // Every cheque made here gets id 0, status PENDING and type INCOMING. Its
                        // bankId comes from the selected bank, which the check above has just
                        // confirmed is non-null.
                        cheques.add(
                            Cheque(
                                id = 0,
                                chequeNumber = chequeNumber,
                                bankId = selectedBank!!.id,
                                amount = amt,
                                dueDate = selectedDate,
                                status = ChequeStatus.PENDING,
                                type = ChequeType.INCOMING,
                                notes = notes
                            )
                        )
                        // Reset Inputs
                        chequeNumber = ""
                        // Only the per-cheque text fields are reset. The bank and due date stay
                        // selected, so a run of cheques from one bank can be entered quickly.
                        amount = ""
                        notes = ""
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) { Text("Add cheque") }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            // The fixed 150dp height makes the list scroll inside the dialog instead of growing
            // it.
            Box(
                modifier = Modifier.height(150.dp)
            ) {
                LazyColumn {
                    items(cheques) { cheque ->
                        val bankName = banks.find { it.id == cheque.bankId }?.name ?: ""
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The amount is shown with Float's own toString, so 10.1 shows as
                            // "10.1".
                            Text(text = "$bankName - ${cheque.chequeNumber} - ${cheque.amount}", modifier = Modifier.weight(1f))
                            // remove deletes the first element equal to this cheque, as the list's
                            // equals decides.
                            IconButton(onClick = { cheques.remove(cheque) }) { Icon(Icons.Default.Delete, contentDescription = "Remove") }
                        }
                    }
                }
            }
        }
    })
} // End of ChequeEntryDialog
