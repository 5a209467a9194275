/*
 * Shows sales reports in two tabs: a summary for a named period, and a list of transactions
 * between two dates. Both can be narrowed to one user. All screen state sits in remembered
 * MutableState holders. LaunchedEffect blocks keyed on the filters refetch the report or the
 * transactions whenever a key changes, cancelling any fetch still running. Export buttons launch
 * into the screen's coroutine scope and are handed the holders, and isExporting disables them and
 * shows a progress bar. The date range is stored as epoch milliseconds at the edges of local days,
 * built by dayBound and edited through DateButton.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.User
import com.soldavel.mppos.formatDate
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.reports_title
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportsScreen(onBack: () -> Unit) {
    // remember keeps one ProductApi instance for the life of this composition, so recompositions
    // do not build new ones.
    val api = remember { ProductApi() }
    val scope = rememberCoroutineScope()
    // Tab index 0 shows the summary and 1 shows the transactions.
    val selectedTab = remember { mutableStateOf(0) }
    val isExporting = remember { mutableStateOf(false) }
    // The period is one of the chip keys "today", "week" or "all", and it is sent to the report
    // call as that string.
    val period = remember { mutableStateOf("today") }
    // Null means every user and matches the "All" chip; otherwise the value is a User id passed to
    // both fetches.
    val selectedUserId = remember { mutableStateOf<Int?>(null) }
    val users = remember { mutableStateOf<List<User>>(emptyList()) }
    // The default range is the whole current local day, from its first millisecond to its last.
    val startDate = remember { mutableStateOf(dayBound(LocalDate.now(), endOfDay = false)) }
    val endDate = remember { mutableStateOf(dayBound(LocalDate.now(), endOfDay = true)) }
    val report = remember { mutableStateOf<DashboardReport?>(null) }
    val transactions = remember { mutableStateOf<List<FinancialTransaction>>(emptyList()) }

    // Only a user manager may list users; for anyone else the filter offers "All" alone.
    LaunchedEffect(Unit) {
        // runCatching turns any failure into an empty list without printing it, so a network error
        // also leaves only the "All" chip.
        users.value = runCatching { api.getUsers() }.getOrDefault(emptyList())
    }
    // Changing the period or the user cancels a report fetch in progress and starts a new one. On
    // failure the report becomes null, so the summary is removed rather than left showing old
    // figures.
    LaunchedEffect(period.value, selectedUserId.value) {
        report.value = runCatching { api.getDashboardReport(period.value, selectedUserId.value) }
            .onFailure { it.printStackTrace() }.getOrNull()
    }
    // Moving either date or changing the user refetches. A failure prints the error and empties
    // the list. This effect runs whichever tab is showing.
    LaunchedEffect(startDate.value, endDate.value, selectedUserId.value) {
        transactions.value = runCatching { api.getTransactions(startDate.value, endDate.value, selectedUserId.value) }
            .onFailure { it.printStackTrace() }.getOrDefault(emptyList())
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.reports_title)) },
                navigationIcon = { TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            PrimaryTabRow(selectedTabIndex = selectedTab.value) {
                Tab(selected = selectedTab.value == 0, onClick = { selectedTab.value = 0 }, text = { Text("Summary") })
                Tab(selected = selectedTab.value == 1, onClick = { selectedTab.value = 1 }, text = { Text("Transactions") })
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                // The "All" chip clears the user filter. Each loaded user adds a chip, and tapping
                // one restarts both fetches, because both effects are keyed on selectedUserId.
                FilterChip(selected = selectedUserId.value == null, onClick = { selectedUserId.value = null }, label = { Text("All") })
                users.value.forEach { u ->
                    FilterChip(selected = selectedUserId.value == u.id, onClick = { selectedUserId.value = u.id }, label = { Text(u.fullName) })
                }
            }
            // The bar sits above the tab content, so it shows during any export, whichever tab
            // started it.
            if (isExporting.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            if (selectedTab.value == 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip labels are the raw period keys, untranslated.
                    listOf("today", "week", "all").forEach { p ->
                        FilterChip(selected = period.value == p, onClick = { period.value = p }, label = { Text(p) })
                    }
                    // The export calls are given the state holders themselves rather than copies
                    // of their current values.
                    ExportButtons(
                        isExporting,
                        onPdf = { scope.launch { exportDashboardPdf(api, isExporting, period, selectedUserId) } },
                        onExcel = { scope.launch { exportDashboardExcel(api, isExporting, period, selectedUserId) } }
                    )
                }
                // Nothing is drawn below the chips while the report is null, either before the
                // first fetch finishes or after one fails.
                report.value?.let { ReportSummary(it) }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // From snaps the chosen day to local midnight and To snaps it to the day's
                    // last millisecond, so a one-day range covers that whole day.
                    DateButton("From", startDate, endOfDay = false)
                    DateButton("To", endDate, endOfDay = true)
                    ExportButtons(
                        isExporting,
                        onPdf = { scope.launch { exportTransactionsPdf(api, isExporting, startDate, endDate, selectedUserId) } },
                        onExcel = { scope.launch { exportTransactionsExcel(api, isExporting, startDate, endDate, selectedUserId) } }
                    )
                }
                // Reading the list once keeps the item count and the index lookups on the same
                // list during this composition.
                val list = transactions.value
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(list.size, contentType = TransactionsTabContentTypeLookup(TransactionsTabNullContentType, list)) { index ->
                        FinancialTransactionRow(list[index])
                    }
                }
            }
        }
    }
}

/**
 * Both buttons read one flag, so while an export is marked as running neither can be pressed and a
 * second export cannot be started from here.
 */
@Composable
private fun ExportButtons(isExporting: MutableState<Boolean>, onPdf: () -> Unit, onExcel: () -> Unit) {
    OutlinedButton(onClick = onPdf, enabled = !isExporting.value) { Text("PDF") }
    OutlinedButton(onClick = onExcel, enabled = !isExporting.value) { Text("Excel") }
}

@Composable
private fun ReportSummary(report: DashboardReport) {
    // The totals share a single lazy item, and each daily movement gets its own item after it, so
    // a long movement list scrolls lazily below the fixed figures.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(top = 8.dp)) {
        item {
            listOf(
                "Sales" to report.totalSales, "Profit" to report.totalProfit, "Expenses" to report.totalExpenses,
                "Invoices" to report.totalInvoices, "Cash" to report.cashSales, "Card" to report.cardSales,
                "Electronic" to report.electronicSales, "Cheque" to report.chequeSales, "Debt" to report.debtSales,
                "Low stock" to report.lowStockCount
            ).forEach { (label, value) ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(label, modifier = Modifier.weight(1f))
                    // Values are printed with toString, so numbers appear as they are, with no
                    // currency sign or rounding.
                    Text(value.toString(), fontWeight = FontWeight.Bold)
                }
            }
            if (report.topProducts.isNotEmpty()) {
                // joinToString's default separator gives a comma-separated line, so three products
                // show as "A, B, C".
                Text("Top: ${report.topProducts.joinToString()}", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 8.dp))
            }
        }
        // Each movement row puts the date in a 120 dp column, the sales figure in the remaining
        // width, and the expenses at the end in the error colour.
        items(report.dailyMovements.size) { i ->
            val m = report.dailyMovements[i]
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Text(m.date, modifier = Modifier.width(120.dp))
                Text("${m.sales}", modifier = Modifier.weight(1f))
                Text("${m.expenses}", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

// The picker answers UTC midnight of the chosen day; the range uses that day's local start and end.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateButton(label: String, date: MutableState<Long>, endOfDay: Boolean) {
    // Each DateButton keeps its own open flag, so From and To open separate dialogs.
    val open = remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open.value = true }) { Text("$label: ${formatDate(date.value)}") }
    if (open.value) {
        // The stored value is a local-day bound, so it is turned into that local date first and
        // then into UTC midnight. In a zone at UTC+3, a stored 00:00 local is 21:00 UTC of the
        // previous day, and passing it in directly would highlight the wrong day.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = Instant.ofEpochMilli(date.value).atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        )
        // Dismissing leaves the date unchanged, and confirming with no day selected just closes
        // the dialog.
        DatePickerDialog(
            onDismissRequest = { open.value = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { utc ->
                        date.value = dayBound(Instant.ofEpochMilli(utc).atZone(ZoneOffset.UTC).toLocalDate(), endOfDay)
                    }
                    open.value = false
                }) { Text("OK") }
            }
        ) { DatePicker(state = state) }
    }
}

// The first or last millisecond of a local day.
private fun dayBound(day: LocalDate, endOfDay: Boolean): Long {
    val zone = ZoneId.systemDefault()
    // The end bound is the next day's local midnight minus one millisecond rather than the start
    // plus 24 hours. Days of 23 or 25 hours around a daylight-saving change therefore still end at
    // 23:59:59.999 local. On an ordinary day the end equals the start plus 86_399_999.
    return if (endOfDay) day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
    else day.atStartOfDay(zone).toInstant().toEpochMilli()
}
