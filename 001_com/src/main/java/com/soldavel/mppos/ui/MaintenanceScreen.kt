/*
 * Lists repair tickets with a status filter, and lets the user create tickets, change a ticket's
 * status and prices, and manage external repair centers. Every piece of screen state is a
 * MutableState object rather than a delegated var, so it can be handed as an argument to loadData
 * and to the action and row helpers, along with the scope and api. loadData fills tickets and
 * centers on first composition, and the ticket list is filtered by the chosen status at draw time.
 * Three dialogs, driven by showAddTicketDialog, statusUpdateTicket and showCentersDialog, are
 * drawn after the Scaffold.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.MaintenanceRepairType
import com.soldavel.mppos.MaintenanceStatus
import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.formatDate
import com.soldavel.mppos.network.MaintenanceApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.cancel
import fenriria.app.shared.generated.resources.screen_maintenance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MaintenanceScreen(onBack: () -> Unit) {
    // Remembered so the same api instance and coroutine scope are used across recompositions and
    // by every helper they are passed to.
    val api = remember { MaintenanceApi() }
    val scope = rememberCoroutineScope()
    val tickets = remember { mutableStateOf<List<MaintenanceTicket>>(emptyList()) }
    val centers = remember { mutableStateOf<List<MaintenanceCenter>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Null means no filter; the "All" chip is selected exactly then.
    val selectedStatusFilter = remember { mutableStateOf<MaintenanceStatus?>(null) }
    // Non-null opens the status dialog for that ticket.
    val statusUpdateTicket = remember { mutableStateOf<MaintenanceTicket?>(null) }
    val showAddTicketDialog = remember { mutableStateOf(false) }
    val showCentersDialog = remember { mutableStateOf(false) }

    // The Unit key runs the load once, on first composition.
    LaunchedEffect(Unit) { loadData(scope, api, isLoading, tickets, centers, errorMessage) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.screen_maintenance)) },
                navigationIcon = { TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    IconButton(onClick = { showCentersDialog.value = true }) { Icon(Icons.Default.Business, contentDescription = "Centers") }
                    IconButton(onClick = { showAddTicketDialog.value = true }) { Icon(Icons.Default.Add, contentDescription = "New ticket") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            if (isLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            errorMessage.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp))
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(8.dp)) {
                item {
                    StatusChip("All", selectedStatusFilter.value == null, SelectStatusFilterAction(null, selectedStatusFilter))
                }
                val statuses = MaintenanceStatus.entries
                // One chip per MaintenanceStatus entry; the value StatusItemContent returns is
                // called with the lazy item scope and the index.
                items(statuses.size) { index -> StatusItemContent(statuses, selectedStatusFilter)(this, index) }
            }
            // Recomputed on each recomposition: with a null filter every ticket passes, otherwise
            // only tickets whose status equals the selected one.
            val filtered = tickets.value.filter { selectedStatusFilter.value == null || it.status == selectedStatusFilter.value }
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // No key is given, so rows are identified by position and shift when the filter or
                // the list changes.
                items(filtered.size) { index ->
                    TicketItemContent(filtered, scope, api, statusUpdateTicket, isLoading, tickets, centers, errorMessage)(this, index)
                }
            }
        }
    }

    // These remember calls sit inside the if, so the fields leave composition when the dialog
    // closes and start empty on the next open.
    if (showAddTicketDialog.value) {
        val customerName = remember { mutableStateOf("") }
        val customerPhone = remember { mutableStateOf("") }
        val deviceModel = remember { mutableStateOf("") }
        val imei = remember { mutableStateOf("") }
        val problem = remember { mutableStateOf("") }
        val repairType = remember { mutableStateOf(MaintenanceRepairType.IN_HOUSE) }
        val centerId = remember { mutableStateOf<Int?>(null) }
        val cost = remember { mutableStateOf("") }
        val price = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddTicketDialog.value = false },
            title = { Text("New ticket") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TicketField("Customer", customerName)
                    TicketField("Phone", customerPhone, KeyboardType.Phone)
                    TicketField("Device", deviceModel)
                    TicketField("IMEI", imei)
                    TicketField("Problem", problem)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MaintenanceRepairType.entries.forEach { t ->
                            FilterChip(selected = repairType.value == t, onClick = { repairType.value = t }, label = { Text(t.name) })
                        }
                        // Center chips appear only for EXTERNAL repairs. A center picked before
                        // switching to another type stays in centerId, but building the ticket
                        // drops it unless the type is EXTERNAL.
                        if (repairType.value == MaintenanceRepairType.EXTERNAL) centers.value.forEach { c ->
                            FilterChip(selected = centerId.value == c.id, onClick = { centerId.value = c.id }, label = { Text(c.name) })
                        }
                    }
                    // Cost and price are parsed only on save; text that toFloatOrNull rejects,
                    // such as "12,5" or an empty field, becomes 0f.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TicketField("Cost", cost, KeyboardType.Decimal, Modifier.weight(1f))
                        TicketField("Price", price, KeyboardType.Decimal, Modifier.weight(1f))
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val external = repairType.value == MaintenanceRepairType.EXTERNAL
                        val newTicket = MaintenanceTicket(
                            customerName = customerName.value.trim(), customerPhone = customerPhone.value.trim(),
                            deviceModel = deviceModel.value.trim(), imei = imei.value.trim().ifBlank { null },
                            problemDescription = problem.value.trim(), repairType = repairType.value,
                            externalCenterId = if (external) centerId.value else null,
                            costPrice = cost.value.toFloatOrNull() ?: 0f, customerPrice = price.value.toFloatOrNull() ?: 0f
                        )
                        scope.launch {
                            // The ticket is built before the launch from the trimmed field values,
                            // with a blank IMEI stored as null, and Save stays disabled until a
                            // customer name is entered. The dialog flag, the scope and every list
                            // state go to AddTicketAction with the new ticket.
                            AddTicketAction(api, newTicket, showAddTicketDialog, scope, isLoading, tickets, centers, errorMessage)()
                        }
                    },
                    enabled = customerName.value.isNotBlank()
                ) { Text(stringResource(Res.string.add_save)) }
            },
            dismissButton = { TextButton(onClick = { showAddTicketDialog.value = false }) { Text(stringResource(Res.string.cancel)) } }
        )
    }

    // The remember calls below are keyed on the ticket, so opening the dialog for a different
    // ticket resets every field to that ticket's values; prices start as Float text such as
    // "20.0".
    statusUpdateTicket.value?.let { ticket ->
        val selectedStatus = remember(ticket) { mutableStateOf<MaintenanceStatus?>(ticket.status) }
        val notes = remember(ticket) { mutableStateOf(ticket.technicianNotes ?: "") }
        val cost = remember(ticket) { mutableStateOf(ticket.costPrice.toString()) }
        val custPrice = remember(ticket) { mutableStateOf(ticket.customerPrice.toString()) }
        // A null maxPriceLimit becomes an empty field, which parses back to null on save.
        val maxLimit = remember(ticket) { mutableStateOf(ticket.maxPriceLimit?.toString() ?: "") }
        AlertDialog(
            onDismissRequest = { statusUpdateTicket.value = null },
            title = { Text(ticket.ticketNumber) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per status; each click action is remembered per status, so it
                        // is not rebuilt on every recomposition.
                        MaintenanceStatus.entries.forEach { st ->
                            StatusChip(statusName(st), selectedStatus.value == st, remember(st) { SelectNewStatusAction(st, selectedStatus) })
                        }
                    }
                    TicketField("Notes", notes)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TicketField("Cost", cost, KeyboardType.Decimal, Modifier.weight(1f))
                        TicketField("Price", custPrice, KeyboardType.Decimal, Modifier.weight(1f))
                        TicketField("Limit", maxLimit, KeyboardType.Decimal, Modifier.weight(1f))
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // The status falls back to the ticket's own when none is selected. Each
                        // price field is parsed with toFloatOrNull, so an empty or unparsable
                        // entry is passed as null rather than as 0f, unlike in the new-ticket
                        // dialog.
                        UpdateTicketStatusAction(
                            api, ticket, selectedStatus.value ?: ticket.status, notes.value,
                            cost.value.toFloatOrNull(), custPrice.value.toFloatOrNull(), maxLimit.value.toFloatOrNull(),
                            statusUpdateTicket, scope, isLoading, tickets, centers, errorMessage
                        )()
                    }
                }) { Text(stringResource(Res.string.add_save)) }
            },
            dismissButton = { TextButton(onClick = { statusUpdateTicket.value = null }) { Text(stringResource(Res.string.cancel)) } }
        )
    }

    // Name and phone are remembered inside the if, so they reset each time the dialog opens.
    if (showCentersDialog.value) {
        val name = remember { mutableStateOf("") }
        val phone = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCentersDialog.value = false },
            title = { Text("Centers") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val list = centers.value
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        // The list is captured once per composition; the delete callback receives
                        // a center id and launches deleteCenterAndReload on the screen scope.
                        val row = MaintenanceCenterItem(list) { id ->
                            scope.launch { deleteCenterAndReload(api, id, centers, errorMessage) }
                        }
                        items(list.size) { index -> row(this, index) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TicketField("Name", name, modifier = Modifier.weight(1f))
                        TicketField("Phone", phone, KeyboardType.Phone, Modifier.weight(1f))
                        // The phone is trimmed and a blank one becomes null; the add button stays
                        // disabled until a name is typed.
                        IconButton(
                            onClick = {
                                val center = MaintenanceCenter(name = name.value.trim(), phone = phone.value.trim().ifBlank { null })
                                scope.launch {
                                    AddCenterAction(api, center, centers, errorMessage)()
                                    // Cleared only after AddCenterAction returns, so the typed
                                    // values stay visible while the request runs.
                                    name.value = ""; phone.value = ""
                                }
                            },
                            enabled = name.value.isNotBlank()
                        ) { Icon(Icons.Default.Add, contentDescription = "Add center") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showCentersDialog.value = false }) { Text("OK") } }
        )
    }
}

/**
 * Reloads tickets and centers. Returns at once; the load runs on scope.
 */
internal fun loadData(
    scope: CoroutineScope,
    api: MaintenanceApi,
    isLoading: MutableState<Boolean>,
    tickets: MutableState<List<MaintenanceTicket>>,
    centers: MutableState<List<MaintenanceCenter>>,
    errorMessage: MutableState<String?>
) {
    // The two calls run in sequence: if getCenters fails, tickets already hold the new list while
    // centers keep the old one, and the message is shown. The error is cleared only after both
    // loads succeed, and finally resets isLoading on every path.
    scope.launch {
        isLoading.value = true
        try {
            tickets.value = api.getTickets()
            centers.value = api.getCenters()
            errorMessage.value = null
        } catch (e: Exception) {
            errorMessage.value = e.message
        } finally {
            isLoading.value = false
        }
    }
}

@Composable
internal fun StatusChip(text: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(text) })
}

@Composable
internal fun statusName(status: MaintenanceStatus): String = when (status) {
    MaintenanceStatus.RECEIVED -> "Received"
    MaintenanceStatus.IN_PROGRESS -> "In progress"
    MaintenanceStatus.SENT_TO_CENTER -> "At center"
    MaintenanceStatus.READY -> "Ready"
    MaintenanceStatus.DELIVERED -> "Delivered"
    MaintenanceStatus.CANCELLED -> "Cancelled"
}

/**
 * The status button and the delete icon only call the given callbacks, leaving all work to the
 * caller.
 */
@Composable
internal fun MaintenanceTicketCard(ticket: MaintenanceTicket, onStatusUpdate: () -> Unit, onDelete: () -> Unit) {
    POSCard {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("${ticket.ticketNumber} · ${ticket.customerName} ${ticket.customerPhone}", fontWeight = FontWeight.Bold)
                // A null IMEI or center name drops out of the joined line, leaving the device
                // model alone when both are missing.
                Text(listOfNotNull(ticket.deviceModel, ticket.imei, ticket.externalCenterName).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                if (ticket.problemDescription.isNotBlank()) Text(ticket.problemDescription, style = MaterialTheme.typography.bodySmall)
                ticket.technicianNotes?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Cost, customer price and profit are printed as stored. For example, 20.0, 35.0
                // and 15.0 with a limit of 40.0 print "20.0 / 35.0 / 15.0 (≤ 40.0) · " and then
                // the date; without a limit the bracket is omitted.
                Text(
                    "${ticket.costPrice} / ${ticket.customerPrice} / ${ticket.profit}" +
                        (ticket.maxPriceLimit?.let { " (≤ $it)" } ?: "") + " · ${formatDate(ticket.createdAt)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            OutlinedButton(onClick = onStatusUpdate) { Text(statusName(ticket.status)) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Binds a text field both ways to a MutableState<String>. A passed modifier replaces the
 * fillMaxWidth default, which is how the weighted fields in a row share its width.
 */
@Composable
private fun TicketField(label: String, value: MutableState<String>, keyboardType: KeyboardType = KeyboardType.Text, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(
        value = value.value, onValueChange = { value.value = it }, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType), modifier = modifier
    )
}
