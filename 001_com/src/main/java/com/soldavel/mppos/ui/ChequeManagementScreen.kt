/*
 * Shows cheques in a filterable list: a sidebar of type and status chips, and a main area that is
 * a grid on wide screens or a single column otherwise. ChequeManagementScreen owns the state
 * holders. A chip tap writes a filter state, which re-keys the LaunchedEffect, which calls
 * refresh. refresh fetches through ProductApi in the screen's coroutine scope and writes the list
 * and loading flag back. The same holders go to the item-content builders, so card actions can
 * reload with the current filters. ChequeCard draws one cheque with a coloured status badge.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.ChequeData
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.formatDate
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.theme.SuccessGreen
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.cheques_bank_prefix
import fenriria.app.shared.generated.resources.cheques_due_prefix
import fenriria.app.shared.generated.resources.cheques_filter_status
import fenriria.app.shared.generated.resources.cheques_filter_type
import fenriria.app.shared.generated.resources.cheques_filters
import fenriria.app.shared.generated.resources.cheques_title
import fenriria.app.shared.generated.resources.inventory_not_available
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Root screen. Reads the list and filters through delegates so that any write to those states
 * recomposes it.
 */
@Composable
fun ChequeManagementScreen(
    onBack: () -> Unit
) {
    // Empty until the first load completes, so both layouts start with no cards. The states are
    // also handed as they are to the card actions, which reload the list after a status change.
    val chequesState = remember { mutableStateOf<List<ChequeData>>(emptyList()) }
    // A null type or status means that field is not filtered, so the first load asks for all
    // cheques.
    val filterTypeState = remember { mutableStateOf<ChequeType?>(null) }
    val filterStatusState = remember { mutableStateOf<ChequeStatus?>(null) }
    // Set and cleared only by refresh. It drives the progress bar above the list.
    val isLoadingState = remember { mutableStateOf(false) }
    // The delegates are for reading and writing inside composition. The MutableState objects
    // themselves are what refresh and the item builders receive, so their writes land in the same
    // state.
    val cheques by chequesState
    var filterType by filterTypeState
    var filterStatus by filterStatusState
    val isLoading by isLoadingState
    // The scope is tied to this composition, so loads launched in it are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps a single ProductApi instance across recompositions instead of building one
    // per frame.
    val api = remember { ProductApi() }

    // Keyed on both filters, so this loads once on first composition and again whenever either
    // filter changes. refresh() starts its own coroutine in the screen scope, so a new key does
    // not cancel a load already in progress; such a stale load's result is dropped.
    LaunchedEffect(filterType, filterStatus) {
        refresh(scope, api, isLoadingState, filterTypeState, filterStatusState, chequesState)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.cheques_title)) },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                }
            )
        }
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Chooses both the layout and the sidebar width. For example, 1200dp gives a grid with
            // a 250dp sidebar, while 800dp gives a single column with a 120dp sidebar.
            val isWideScreen = maxWidth > 1000.dp

            // The sidebar has a fixed width, and the main column takes all the remaining width
            // through weight(1f).
            Row(modifier = Modifier.fillMaxSize()) {
                // Sidebar / Filters
                Column(
                    modifier = Modifier
                        .width(if (isWideScreen) 250.dp else 120.dp)
                        .fillMaxHeight()
                        .padding(16.dp)
                ) {
                    Text(stringResource(Res.string.cheques_filters), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))

                    // onSelect receives null when the already-selected chip is tapped again. That
                    // clears the filter and re-keys the effect, so a fresh unfiltered load runs.
                    ChequeFilterSection(
                        label = stringResource(Res.string.cheques_filter_type),
                        selected = filterType,
                        onSelect = { filterType = it },
                        options = listOf(ChequeType.INCOMING, ChequeType.OUTGOING)
                    )

                    Spacer(Modifier.height(24.dp))
                    ChequeFilterSection(
                        label = stringResource(Res.string.cheques_filter_status),
                        selected = filterStatus,
                        onSelect = { filterStatus = it },
                        options = listOf(ChequeStatus.PENDING, ChequeStatus.CLEARED, ChequeStatus.BOUNCED)
                    )
                }

                VerticalDivider()

                // Main Table / Grid
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    // The bar is drawn above the existing items, so the previous results stay
                    // visible while a reload runs.
                    if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

                    if (isWideScreen) {
                        // Adaptive columns fit as many 300dp-minimum cells as the width allows.
                        // About 1000dp of content width gives three columns (3×300 + 2×16 = 932),
                        // because four would need 1248.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(minSize = 300.dp),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Clear and bounce set the cheque's status on the server, then reload
                            // the list with the current filters.
                            items(cheques.size) { index ->
                                ChequeGridItemContent(cheques, scope, api, isLoadingState, filterTypeState, filterStatusState, chequesState)(this, index)
                            }
                        }
                    } else {
                        // In the narrow layout, cards stack one per row at full width.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize().padding(8.dp)
                        ) {
                            // Items are addressed by index, and the whole list is passed to the
                            // builder, which picks the entry at that index.
                            items(cheques.size) { index ->
                                ChequeLazyItemContent(cheques, scope, api, isLoadingState, filterTypeState, filterStatusState, chequesState)(this, index)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads the filters when getCheques is called. A null filter is passed as null and does not narrow
 * on that field. Returns at once; the load runs in a coroutine on scope, and its list is shown only
 * if the filters have not changed meanwhile.
 */
internal fun refresh(
    scope: CoroutineScope,
    api: ProductApi,
    isLoading: MutableState<Boolean>,
    filterType: MutableState<ChequeType?>,
    filterStatus: MutableState<ChequeStatus?>,
    cheques: MutableState<List<ChequeData>>
) {
    // Launched in the caller's scope rather than the effect's scope, so a later filter change does
    // not cancel this request.
    scope.launch {
        isLoading.value = true
        try {
            // Captures the filters before the call so they can be compared once the response
            // arrives.
            val type = filterType.value
            val status = filterStatus.value
            val result = api.getCheques(type, status)
            // Example: the load starts with type INCOMING, then the user picks OUTGOING before the
            // response arrives. Now type != filterType.value, so the INCOMING list is discarded,
            // and the load started for OUTGOING supplies the list instead.
            if (type == filterType.value && status == filterStatus.value) cheques.value = result
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            // Runs on success, failure, or a dropped result, so the progress bar never stays on
            // after this load ends.
            isLoading.value = false
        }
    }
}

/**
 * Generic single-choice chip group. Selection is compared with ==, so the options must compare
 * equal to the value held in the screen's filter state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun <T> ChequeFilterSection(
    label: String,
    selected: T?,
    onSelect: (T?) -> Unit,
    options: List<T>
) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
        // FlowRow wraps chips onto further lines, which matters in the 120dp narrow sidebar.
        FlowRow(modifier = Modifier.padding(top = 8.dp)) {
            options.forEach { option ->
                FilterChip(
                    selected = selected == option,
                    onClick = { onSelect(if (selected == option) null else option) },
                    label = { Text(option.toString().lowercase().replaceFirstChar { it.uppercase() }) },
                    modifier = Modifier.padding(end = 4.dp)
                )
            }
        }
    }
}

/**
 * Renders one cheque. The callbacks receive the cheque's id, and this composable never changes any
 * state itself.
 */
@Composable
fun ChequeCard(
    data: ChequeData,
    onClear: (Int) -> Unit,
    onBounce: (Int) -> Unit
) {
    val cheque = data.cheque
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("#${cheque.chequeNumber}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The amount is shown by its own toString, followed by " $", with no number
                // formatting applied here.
                Text("${cheque.amount} $", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold)
            }

            // Falls back to the not-available string when bankName is null.
            Text("${stringResource(Res.string.cheques_bank_prefix)}${data.bankName ?: stringResource(Res.string.inventory_not_available)}", style = MaterialTheme.typography.bodySmall)
            Text("${stringResource(Res.string.cheques_due_prefix)}${formatDate(cheque.dueDate)}", style = MaterialTheme.typography.bodySmall)

            // Picks a (text, background) colour pair for the badge. The else branch gives gray
            // tones for any status other than these three.
            val (textColor, containerColor) = when(cheque.status) {
                ChequeStatus.CLEARED -> SuccessGreen to Color(0xFFE8F5E9) // Green tones
                ChequeStatus.BOUNCED -> Color.Red to Color(0xFFFFEBEE)
                ChequeStatus.PENDING -> Color(0xFFFFA000) to Color(0xFFFFF3E0)
                else -> {
                    Color.Gray to Color.LightGray
                }
            }

            Surface(
                modifier = Modifier.padding(vertical = 8.dp),
                shape = MaterialTheme.shapes.extraSmall,
                color = containerColor
            ) {
                // The padding spaces around the status keep the badge text from touching the edges
                // of the coloured surface.
                Text(
                    " ${cheque.status} ",
                    color = textColor,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }

            // Clear and Bounce buttons appear only for pending cheques. Cleared and bounced cards
            // show just the badge.
            if (cheque.status == ChequeStatus.PENDING) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Passes the cheque id rather than a list index, so the callback identifies
                    // the right cheque even if the list reloads and reorders.
                    TextButton(onClick = { onClear(cheque.id) }) { Text("Clear") }
                    TextButton(
                        onClick = { onBounce(cheque.id) },
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
                    ) { Text("Bounce") }
                }
            }
        }
    }
}
