package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.ImeiGroup
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.Permission
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.ScanMode
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.User
import com.soldavel.mppos.isImeiPair
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.cancel
import fenriria.app.shared.generated.resources.quick_sale_cost_price
import fenriria.app.shared.generated.resources.quick_sale_supplier_name
import fenriria.app.shared.generated.resources.sales_id_number
import fenriria.app.shared.generated.resources.screen_add_stock
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddStockItemScreen(
    user: User,
    onBack: () -> Unit,
    onStockAdded: () -> Unit,
    onManageProducts: () -> Unit
) {
    val api = remember { ProductApi() }
    val scope = rememberCoroutineScope()
    // An unfinished purchase left on an earlier visit comes back from PurchaseDraftManager.
    val draft = remember { PurchaseDraftManager.draft }
    val contacts = remember { mutableStateOf<List<Contact>>(emptyList()) }
    val selectedContact = remember { mutableStateOf(draft?.selectedContact) }
    val contactSearchQuery = remember { mutableStateOf(draft?.selectedContact?.name ?: "") }
    val isContactSuggestionsExpanded = remember { mutableStateOf(false) }
    val showAddContactDialog = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newPhone = remember { mutableStateOf("") }
    val newIdNumber = remember { mutableStateOf("") }
    val newType = remember { mutableStateOf(ContactType.SUPPLIER) }
    val selectedProduct = remember { mutableStateOf<ProductDefinition?>(null) }
    val productSearchQuery = remember { mutableStateOf("") }
    val productSuggestions = remember { mutableStateOf<List<ProductDefinition>>(emptyList()) }
    val isProductSuggestionsExpanded = remember { mutableStateOf(false) }
    val serialNumbers = remember { mutableStateListOf<ImeiGroup>() }
    val quantity = remember { mutableStateOf("1") }
    val unitCostPrice = remember { mutableStateOf("") }
    val totalCostPrice = remember { mutableStateOf("") }
    val sellingPrice = remember { mutableStateOf("") }
    val batchItems = remember { mutableStateListOf<PendingBatchItem>().apply { addAll(draft?.batchItems.orEmpty()) } }
    val chequeItems = remember { mutableStateListOf<Cheque>().apply { addAll(draft?.chequeItems.orEmpty()) } }
    val showChequeDialog = remember { mutableStateOf(false) }
    val amountPaid = remember { mutableStateOf(draft?.amountPaid ?: "") }
    val paymentMethod = remember { mutableStateOf(PaymentMethod.CASH) }
    val isBrowsing = remember { mutableStateOf(false) }
    val browsingOffset = remember { mutableStateOf(0) }
    val currentBrowsedPurchaseNumber = remember { mutableStateOf<String?>(null) }
    val hasOlder = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val canSeeCost = user.hasPermission(Permission.VIEW_COST_PRICE)

    LaunchedEffect(Unit) {
        try { contacts.value = api.getContacts() } catch (e: Throwable) { e.printStackTrace() }
    }
    // A purchase being browsed is history, not a draft.
    DisposableEffect(Unit) {
        onDispose {
            if (!isBrowsing.value) {
                PurchaseDraftManager.draft = PurchaseDraft(selectedContact.value, batchItems.toList(), amountPaid.value, chequeItems.toList())
            }
        }
    }

    val lineCount = if (selectedProduct.value?.isSerialized == true) serialNumbers.size else quantity.value.toIntOrNull() ?: 1
    // Unit and total cost follow each other through the line's count.
    fun setUnitCost(v: String) {
        unitCostPrice.value = v
        totalCostPrice.value = v.toFloatOrNull()?.let { (it * lineCount).toString() } ?: ""
    }
    fun setTotalCost(v: String) {
        totalCostPrice.value = v
        unitCostPrice.value = v.toFloatOrNull()?.takeIf { lineCount > 0 }?.let { (it / lineCount).toString() } ?: ""
    }

    fun addToBatch() {
        val product = selectedProduct.value ?: return
        val unitCost = unitCostPrice.value.toFloatOrNull() ?: 0f
        val sell = sellingPrice.value.toFloatOrNull() ?: 0f
        val items = if (product.isSerialized) {
            serialNumbers.map { StockItem(productId = product.id, serialNumber = it.imei1, serialNumber2 = it.imei2, costPrice = unitCost, sellingPrice = sell) }
        } else {
            listOf(StockItem(productId = product.id, quantity = quantity.value.toIntOrNull() ?: 1, costPrice = unitCost, sellingPrice = sell))
        }
        if (items.isEmpty()) return
        batchItems.add(PendingBatchItem(product, items, unitCost * items.sumOf { it.quantity }))
        selectedProduct.value = null
        serialNumbers.clear()
        quantity.value = "1"
        unitCostPrice.value = ""
        totalCostPrice.value = ""
        sellingPrice.value = ""
    }

    fun browse(step: Int) {
        errorMessage.value = null
        scope.launch {
            when {
                step > 0 && !isBrowsing.value -> loadFirstPurchase(batchItems, chequeItems, api, isBrowsing, selectedContact, amountPaid, isLoading, browsingOffset, currentBrowsedPurchaseNumber, contacts, hasOlder, errorMessage, serialNumbers, contactSearchQuery, paymentMethod, selectedProduct, quantity, unitCostPrice, totalCostPrice, sellingPrice)
                step > 0 -> loadPurchaseAtNextOffset(browsingOffset, batchItems, chequeItems, api, isBrowsing, selectedContact, amountPaid, isLoading, currentBrowsedPurchaseNumber, contacts, hasOlder, errorMessage, serialNumbers, contactSearchQuery, paymentMethod, selectedProduct, quantity, unitCostPrice, totalCostPrice, sellingPrice)
                else -> browseOlderOrReset(batchItems, chequeItems, api, isBrowsing, selectedContact, amountPaid, isLoading, browsingOffset, currentBrowsedPurchaseNumber, contacts, hasOlder, errorMessage, serialNumbers, contactSearchQuery, paymentMethod, selectedProduct, quantity, unitCostPrice, totalCostPrice, sellingPrice)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        currentBrowsedPurchaseNumber.value?.takeIf { isBrowsing.value }?.let { "${stringResource(Res.string.screen_add_stock)} · $it" }
                            ?: stringResource(Res.string.screen_add_stock),
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = {
                    TextButton(onClick = { browse(1) }, enabled = !isLoading.value && (!isBrowsing.value || hasOlder.value)) {
                        Icon(Icons.Default.History, null)
                        Text("Older")
                    }
                    TextButton(onClick = { browse(-1) }, enabled = !isLoading.value && isBrowsing.value) { Text("Newer") }
                }
            )
        }
    ) { padding ->
        Row(modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                POSCard {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        POSSectionHeader(Icons.Default.LocalShipping, stringResource(Res.string.quick_sale_supplier_name))
                        val q = contactSearchQuery.value.trim()
                        ContactSearchField(
                            query = contactSearchQuery.value,
                            onQueryChange = { contactSearchQuery.value = it; selectedContact.value = null },
                            selected = selectedContact.value,
                            onSelected = {
                                selectedContact.value = it
                                contactSearchQuery.value = it.name
                                isContactSuggestionsExpanded.value = false
                            },
                            contacts = contacts.value.filter { it.type != ContactType.CUSTOMER && (q.isEmpty() || it.name.contains(q, true) || it.phone?.contains(q) == true) },
                            isExpanded = isContactSuggestionsExpanded.value && !isBrowsing.value,
                            onExpandedChange = { isContactSuggestionsExpanded.value = it },
                            label = stringResource(Res.string.quick_sale_supplier_name),
                            onClear = { selectedContact.value = null; contactSearchQuery.value = "" },
                            onAddNew = {
                                newName.value = contactSearchQuery.value
                                newPhone.value = ""
                                newIdNumber.value = ""
                                newType.value = ContactType.SUPPLIER
                                isContactSuggestionsExpanded.value = false
                                showAddContactDialog.value = true
                            }
                        )
                    }
                }

                POSCard {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        POSSectionHeader(Icons.Default.Inventory, "Product")
                        StockProductSearchField(api, selectedProduct, productSearchQuery, productSuggestions, isProductSuggestionsExpanded, enabled = !isBrowsing.value, onManageProducts = onManageProducts)
                        val product = selectedProduct.value
                        if (product != null) {
                            if (product.isSerialized) {
                                ImeiInputList(
                                    imeiGroups = serialNumbers,
                                    onAddImei = { imei -> addImei(serialNumbers, imei) },
                                    onRemoveGroup = { serialNumbers.remove(it) }
                                )
                            } else {
                                OutlinedTextField(
                                    value = quantity.value,
                                    onValueChange = { quantity.value = it; setUnitCost(unitCostPrice.value) },
                                    label = { Text("Quantity") },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                if (canSeeCost) {
                                    OutlinedTextField(value = unitCostPrice.value, onValueChange = { setUnitCost(it) }, label = { Text(stringResource(Res.string.quick_sale_cost_price)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                                    OutlinedTextField(value = totalCostPrice.value, onValueChange = { setTotalCost(it) }, label = { Text("Total cost") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                                }
                                OutlinedTextField(value = sellingPrice.value, onValueChange = { sellingPrice.value = it }, label = { Text("Selling price") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), modifier = Modifier.weight(1f))
                            }
                            Button(
                                onClick = { addToBatch() },
                                enabled = !isBrowsing.value && (!product.isSerialized || serialNumbers.isNotEmpty()),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Icon(Icons.Default.AddBox, null)
                                Text("Add to batch ($lineCount)")
                            }
                        }
                    }
                }
            }

            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                POSCard {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        POSSectionHeader(Icons.Default.Inventory, "Batch")
                        if (batchItems.isEmpty()) Text("No items yet", color = MaterialTheme.colorScheme.outline)
                        batchItems.toList().forEach { line ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(line.product.name, fontWeight = FontWeight.Bold)
                                    val serials = line.items.mapNotNull { it.serialNumber }
                                    Text(
                                        if (serials.isNotEmpty()) serials.joinToString(", ") else "× ${line.items.sumOf { it.quantity }}",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                if (canSeeCost) Text(line.totalCost.toString(), fontWeight = FontWeight.Bold)
                                if (!isBrowsing.value) IconButton(onClick = { batchItems.remove(line) }) { Icon(Icons.Default.Delete, null) }
                            }
                        }
                        if (canSeeCost) {
                            HorizontalDivider()
                            Text("Total: ${batchItems.sumOf { it.totalCost.toDouble() }}", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }

                POSCard {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        POSSectionHeader(Icons.Default.Payments, "Payment")
                        OutlinedTextField(
                            value = amountPaid.value,
                            onValueChange = { amountPaid.value = it },
                            label = { Text("Amount paid") },
                            singleLine = true,
                            readOnly = isBrowsing.value,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf(PaymentMethod.CASH, PaymentMethod.CARD, PaymentMethod.ELECTRONIC).forEach { m ->
                                FilterChip(selected = paymentMethod.value == m, onClick = { paymentMethod.value = m }, enabled = !isBrowsing.value, label = { Text(m.name) })
                            }
                        }
                        OutlinedButton(onClick = { showChequeDialog.value = true }, enabled = !isBrowsing.value, modifier = Modifier.fillMaxWidth()) {
                            Text("Cheques (${chequeItems.size}): ${chequeItems.sumOf { it.amount.toString().toBigDecimal() }.toPlainString()}")
                        }
                    }
                }

                if (isLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                Button(
                    onClick = {
                        errorMessage.value = null
                        isLoading.value = true
                        scope.launch {
                            addBatchStockAndReset(batchItems, chequeItems, api, onStockAdded, selectedContact, amountPaid, paymentMethod, serialNumbers, isBrowsing, currentBrowsedPurchaseNumber, errorMessage, hasOlder, contactSearchQuery, selectedProduct, quantity, unitCostPrice, totalCostPrice, sellingPrice, isLoading)
                        }
                    },
                    enabled = batchItems.isNotEmpty() && !isBrowsing.value && !isLoading.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(Res.string.add_save)) }
            }
        }
    }

    if (showChequeDialog.value) {
        ChequeEntryDialog(
            onDismiss = { showChequeDialog.value = false },
            onChequesConfirmed = {
                chequeItems.clear()
                chequeItems.addAll(it)
                showChequeDialog.value = false
            },
            initialCheques = chequeItems.toList()
        )
    }

    if (showAddContactDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddContactDialog.value = false },
            title = { Text("New supplier") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = newName.value, onValueChange = { newName.value = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(value = newPhone.value, onValueChange = { newPhone.value = it }, label = { Text("Phone") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    OutlinedTextField(value = newIdNumber.value, onValueChange = { newIdNumber.value = it }, label = { Text(stringResource(Res.string.sales_id_number)) }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf(ContactType.SUPPLIER, ContactType.BOTH).forEach { t ->
                            FilterChip(selected = newType.value == t, onClick = { newType.value = t }, label = { Text(t.name) })
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                addNewContact(api, newName, newPhone, newIdNumber, newType, contacts, selectedContact, contactSearchQuery, showAddContactDialog)
                            } catch (e: Throwable) {
                                errorMessage.value = e.message
                            }
                        }
                    },
                    enabled = newName.value.isNotBlank()
                ) { Text(stringResource(Res.string.add_save)) }
            },
            dismissButton = { TextButton(onClick = { showAddContactDialog.value = false }) { Text(stringResource(Res.string.cancel)) } }
        )
    }
}

/** A second IMEI of the same device joins the last single one; any other IMEI starts a new group. */
internal fun addImei(serialNumbers: SnapshotStateList<ImeiGroup>, imei: String) {
    val last = serialNumbers.lastOrNull()
    if (last != null && last.imei2 == null && isImeiPair(last.imei1, imei)) {
        serialNumbers[serialNumbers.lastIndex] = last.copy(imei2 = imei)
    } else {
        serialNumbers.add(ImeiGroup(imei))
    }
}

/**
 * Product picker shared by the purchase and stock-in forms: typed search (debounced), Enter through
 * ProductSearchKeyHandler, and barcodes (typed + Enter, or scanned) through loadProductsForBarcode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StockProductSearchField(
    api: ProductApi,
    selectedProduct: MutableState<ProductDefinition?>,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
    enabled: Boolean = true,
    onManageProducts: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(productSearchQuery.value) {
        searchProductSuggestions(api, productSearchQuery, productSuggestions, isProductSuggestionsExpanded)
    }
    val onSelected: (ProductDefinition) -> Unit = {
        selectedProduct.value = it
        productSearchQuery.value = ""
        isProductSuggestionsExpanded.value = false
    }
    val onBarcode: (String) -> Unit = { code ->
        scope.launch { loadProductsForBarcode(api, code.trim(), selectedProduct, productSearchQuery, productSuggestions, isProductSuggestionsExpanded) }
    }

    val selected = selectedProduct.value
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (selected != null) {
            Column(modifier = Modifier.weight(1f)) {
                Text(selected.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(listOfNotNull(selected.brand, selected.model, if (selected.isSerialized) "IMEI" else null).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { selectedProduct.value = null }, enabled = enabled) { Icon(Icons.Default.Close, null) }
        } else {
            ExposedDropdownMenuBox(
                expanded = isProductSuggestionsExpanded.value,
                onExpandedChange = { isProductSuggestionsExpanded.value = it },
                modifier = Modifier.weight(1f)
            ) {
                OutlinedTextField(
                    value = productSearchQuery.value,
                    onValueChange = { productSearchQuery.value = it },
                    label = { Text("Product (name, brand or barcode)") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    singleLine = true,
                    enabled = enabled,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable).fillMaxWidth()
                        .onPreviewKeyEvent(ProductSearchKeyHandler(productSuggestions.value, null, onSelected, productSearchQuery.value, null, onBarcode))
                )
                if (productSuggestions.value.isNotEmpty()) {
                    ExposedDropdownMenu(expanded = isProductSuggestionsExpanded.value, onDismissRequest = { isProductSuggestionsExpanded.value = false }) {
                        productSuggestions.value.forEach { p ->
                            DropdownMenuItem(text = { Text(listOfNotNull(p.brand, p.name).joinToString(" ")) }, onClick = { onSelected(p) })
                        }
                    }
                }
            }
            BarcodeScannerButton(ScanMode.GENERAL, 0) { code -> onBarcode(code); true }
        }
        if (onManageProducts != null) IconButton(onClick = onManageProducts) { Icon(Icons.Default.AddBox, "Manage products") }
    }
}

/**
 * Opens the purchase at offset for viewing: its supplier, lines (grouped by product), paid amount
 * and cheques. The purchase number and whether an older one exists come with it.
 */
internal suspend fun loadPurchaseAt(
    batchItems: SnapshotStateList<PendingBatchItem>,
    chequeItems: SnapshotStateList<Cheque>,
    api: ProductApi,
    isBrowsing: MutableState<Boolean>,
    selectedContact: MutableState<Contact?>,
    amountPaid: MutableState<String>,
    isLoading: MutableState<Boolean>,
    browsingOffset: MutableState<Int>,
    currentBrowsedPurchaseNumber: MutableState<String?>,
    contacts: MutableState<List<Contact>>,
    hasOlder: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    serialNumbers: SnapshotStateList<ImeiGroup>,
    contactSearchQuery: MutableState<String>,
    paymentMethod: MutableState<PaymentMethod>,
    selectedProduct: MutableState<ProductDefinition?>,
    quantity: MutableState<String>,
    unitCostPrice: MutableState<String>,
    totalCostPrice: MutableState<String>,
    sellingPrice: MutableState<String>,
    offset: Int
) {
    isLoading.value = true
    try {
        val (batch, number, older) = api.getPurchaseAt(offset) ?: run {
            errorMessage.value = "No purchases"
            return
        }
        val lines = batch.items.groupBy { it.productId }.map { (productId, items) ->
            PendingBatchItem(api.getProduct(productId), items, items.sumOf { (it.costPrice * it.quantity).toDouble() }.toFloat())
        }
        val supplierId = batch.items.firstNotNullOfOrNull { it.supplierId }
        batchItems.clear()
        batchItems.addAll(lines)
        chequeItems.clear()
        chequeItems.addAll(batch.cheques)
        serialNumbers.clear()
        selectedContact.value = contacts.value.find { it.id == supplierId }
        contactSearchQuery.value = selectedContact.value?.name ?: ""
        amountPaid.value = batch.amountPaid.toString()
        paymentMethod.value = batch.paymentMethod
        selectedProduct.value = null
        quantity.value = "1"
        unitCostPrice.value = ""
        totalCostPrice.value = ""
        sellingPrice.value = ""
        browsingOffset.value = offset
        currentBrowsedPurchaseNumber.value = number
        hasOlder.value = older
        isBrowsing.value = true
        errorMessage.value = null
    } catch (e: Throwable) {
        errorMessage.value = e.message
    } finally {
        isLoading.value = false
    }
}

/** Back to a blank new purchase; clearDraft also drops the draft kept for the next visit. */
internal fun resetScreen(
    batchItems: SnapshotStateList<PendingBatchItem>,
    chequeItems: SnapshotStateList<Cheque>,
    serialNumbers: SnapshotStateList<ImeiGroup>,
    isBrowsing: MutableState<Boolean>,
    currentBrowsedPurchaseNumber: MutableState<String?>,
    errorMessage: MutableState<String?>,
    hasOlder: MutableState<Boolean>,
    selectedContact: MutableState<Contact?>,
    contactSearchQuery: MutableState<String>,
    amountPaid: MutableState<String>,
    paymentMethod: MutableState<PaymentMethod>,
    selectedProduct: MutableState<ProductDefinition?>,
    quantity: MutableState<String>,
    unitCostPrice: MutableState<String>,
    totalCostPrice: MutableState<String>,
    sellingPrice: MutableState<String>,
    clearDraft: Boolean = false
) {
    batchItems.clear()
    chequeItems.clear()
    serialNumbers.clear()
    isBrowsing.value = false
    currentBrowsedPurchaseNumber.value = null
    errorMessage.value = null
    hasOlder.value = false
    selectedContact.value = null
    contactSearchQuery.value = ""
    amountPaid.value = ""
    paymentMethod.value = PaymentMethod.CASH
    selectedProduct.value = null
    quantity.value = "1"
    unitCostPrice.value = ""
    totalCostPrice.value = ""
    sellingPrice.value = ""
    if (clearDraft) PurchaseDraftManager.draft = null
}
