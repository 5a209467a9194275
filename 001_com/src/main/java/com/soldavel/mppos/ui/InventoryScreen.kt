/*
 * Shows stock per product with a tab for low-stock products, a text filter, and a dialog listing
 * the individual stock items of a tapped product. The two lists, summary and lowStock, are loaded
 * together by refresh on first composition and from the toolbar button. The selected tab picks
 * which list is filtered and drawn. Tapping a row sets openProduct, which opens the dialog and
 * also restarts the effect that fetches that product's items into productItems. Every network
 * error lands in the one errorMessage shown under the search field.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.InventorySummary
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.Permission
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.User
import com.soldavel.mppos.formatDate
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.inventory_title
import fenriria.app.shared.generated.resources.permissions_close
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun InventoryScreen(user: User, onBack: () -> Unit) {
    // Both lists stay exactly as the server returned them; filtering happens at draw time, so
    // clearing the search box needs no reload.
    var summary by remember { mutableStateOf<List<InventorySummary>>(emptyList()) }
    var lowStock by remember { mutableStateOf<List<InventorySummary>>(emptyList()) }
    var selectedTab by remember { mutableStateOf(0) }
    var filter by remember { mutableStateOf("") }
    // Non-null means the detail dialog is open for that product; it is also the key of the effect
    // that loads productItems.
    var openProduct by remember { mutableStateOf<InventorySummary?>(null) }
    var productItems by remember { mutableStateOf<List<StockItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Read from user on every recomposition; it only decides whether the dialog shows cost prices.
    val canSeeCost = user.hasPermission(Permission.VIEW_COST_PRICE)
    val scope = rememberCoroutineScope()
    val api = remember { ProductApi() }

    // Runs on the screen's coroutine scope, so a pending load is cancelled when the screen leaves
    // composition. The two calls are sequential: if getLowStock fails, summary already holds the
    // new list while lowStock keeps the old one, and the error text is shown. errorMessage is
    // cleared only when both calls succeed, and finally resets isLoading on every path.
    fun refresh() {
        scope.launch {
            isLoading = true
            try {
                summary = api.getInventorySummary()
                lowStock = api.getLowStock()
                errorMessage = null
            } catch (e: Throwable) {
                errorMessage = e.message
            } finally {
                isLoading = false
            }
        }
    }

    // The Unit key makes this load once when the screen first appears, not on each recomposition.
    LaunchedEffect(Unit) { refresh() }
    // Restarts whenever openProduct changes, cancelling a fetch still running for the previous
    // product. Closing the dialog (null) returns early and leaves productItems as they were.
    // Opening a product clears them first, so the previous product's items never show under the
    // new title. A failure sets the shared errorMessage, which is drawn on the screen behind the
    // dialog.
    LaunchedEffect(openProduct) {
        val p = openProduct ?: return@LaunchedEffect
        productItems = emptyList()
        try { productItems = api.getStockItems(p.productId) } catch (e: Throwable) { errorMessage = e.message }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.inventory_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = {
                    IconButton(onClick = { refresh() }) { Icon(Icons.Default.Refresh, null) }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            PrimaryTabRow(selectedTabIndex = selectedTab) {
                // The counts are of the whole lists, not of the filtered rows.
                Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("Stock (${summary.size})") })
                Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("Low stock (${lowStock.size})") })
            }
            OutlinedTextField(
                value = filter,
                onValueChange = { filter = it },
                label = { Text("Name, brand or model") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            )
            if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }

            // The filter is trimmed and compared, ignoring case, against name, brand and model,
            // with a null brand or model skipped; for example " ab " matches a brand of "ABC".
            val f = filter.trim()
            val shown = (if (selectedTab == 0) summary else lowStock).filter {
                f.isEmpty() || listOfNotNull(it.productName, it.brand, it.model).any { s -> s.contains(f, true) }
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // productId is the list key, so each product may appear only once per list;
                // Compose rejects duplicate keys.
                items(shown, key = { it.productId }) { row ->
                    POSCard(modifier = Modifier.clickable { openProduct = row }) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(row.productName, fontWeight = FontWeight.Bold)
                                // A null brand or model drops out. Brand "B" with no model on a
                                // serialized product gives "B · IMEI", and when nothing is left
                                // the line is omitted.
                                val details = listOfNotNull(row.brand, row.model, if (row.isSerialized) "IMEI" else null)
                                if (details.isNotEmpty()) Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                            }
                            // Shown in the error colour on the low-stock tab and in the primary
                            // colour on the main tab.
                            Text(
                                row.totalQuantityInStock.toString(),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.ExtraBold,
                                color = if (selectedTab == 1) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold but in the same composition; dismissing it or pressing Close sets
    // openProduct to null, which removes it.
    openProduct?.let { p ->
        AlertDialog(
            onDismissRequest = { openProduct = null },
            title = { Text(p.productName) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
                    // Items are keyed by id. While the fetch runs the list is empty, so the dialog
                    // shows only its title and button.
                    items(productItems, key = { it.id }) { item ->
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Serial numbers that are present are joined with " / "; an item
                                // with neither shows its quantity instead, e.g. "× 3".
                                Text(listOfNotNull(item.serialNumber, item.serialNumber2).joinToString(" / ").ifEmpty { "× ${item.quantity}" }, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                Text(item.status.name, color = if (item.status == ItemStatus.IN_STOCK) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
                            }
                            // Without VIEW_COST_PRICE the cost entry is null and listOfNotNull
                            // drops it, so the line starts at the selling price.
                            val prices = listOfNotNull(if (canSeeCost) "Cost ${item.costPrice}" else null, "Price ${item.sellingPrice}", item.condition.name, item.createdAt.formatDate())
                            Text(prices.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                            // Blank notes are treated like missing ones.
                            item.notes?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline) }
                        }
                        HorizontalDivider()
                    }
                }
            },
            confirmButton = { TextButton(onClick = { openProduct = null }) { Text(stringResource(Res.string.permissions_close)) } }
        )
    }
}
