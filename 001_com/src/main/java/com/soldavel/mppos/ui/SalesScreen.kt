/*
 * Runs the point-of-sale sales screen. A product field, a barcode scanner and a picker of
 * serialized units fill a cart held in Compose state, while a side column collects the customer,
 * cash, card, electronic and cheque amounts and a discount. Totals are recomputed from these
 * states on every recomposition. The save button builds an Invoice and a list of split payments
 * from them and passes everything to saveInvoice on the screen's coroutine scope. The Older and
 * Newer buttons hand the same states to invoice loaders; loadInvoiceAt shows how one stored
 * invoice fills them and sets the browsing id and number that a later save reuses, and resetSale
 * clears everything back to a new sale.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.ScanMode
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.User
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.cancel
import fenriria.app.shared.generated.resources.permissions_close
import fenriria.app.shared.generated.resources.quick_sale_customer_name
import fenriria.app.shared.generated.resources.quick_sale_success
import fenriria.app.shared.generated.resources.sales_walk_in_customer
import fenriria.app.shared.generated.resources.screen_sales
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Sale of stock items to a walk-in customer or a contact, paid in cash, card and electronic parts,
 * incoming cheques and (for the rest) on account. Older invoices can be browsed and edited.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalesScreen(user: User, onBack: () -> Unit) {
    // Click handlers and work that must outlive an effect's key change run in this scope, which is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps one ProductApi across recompositions, so every effect and lambda below uses
    // the same instance.
    val api = remember { ProductApi() }

    // The cart is an immutable list that is replaced on every change, and that replacement is what
    // triggers recomposition. Handlers find a line by identity (===), so a copy replaces exactly
    // that line.
    val cartItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    // Cheques are a snapshot list changed in place with clear and addAll, so the totals that read
    // it still recompose.
    val chequeItems = remember { mutableStateListOf<Cheque>() }
    // Before this flag is set, pickerProduct and pickerItems are filled in. The dialog renders
    // only while pickerProduct is also non-null.
    val showImeiPicker = remember { mutableStateOf(false) }
    val pickerProduct = remember { mutableStateOf<ProductDefinition?>(null) }
    val pickerItems = remember { mutableStateOf<List<StockItem>>(emptyList()) }
    // This is loaded once at start. While it is false, a cart row's increment button stops at the
    // recorded stock.
    val allowNegativeStock = remember { mutableStateOf(false) }
    // Maps a product id to the quantity of its first matching stock item, recorded when a
    // non-serialized product is added. CartItemRow treats a null available stock as no limit.
    val productAvailableStock = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }

    // Setting this is the only trigger of the add-to-cart effect below. That effect sets it back
    // to null at once, so choosing the same product again fires it again.
    val selectedProduct = remember { mutableStateOf<ProductDefinition?>(null) }
    val productSearchQuery = remember { mutableStateOf("") }
    val productSuggestions = remember { mutableStateOf<List<ProductDefinition>>(emptyList()) }
    val isProductSuggestionsExpanded = remember { mutableStateOf(false) }

    // Contacts are loaded once, and customer suggestions filter this list locally without further
    // requests.
    val contacts = remember { mutableStateOf<List<Contact>>(emptyList()) }
    val selectedCustomer = remember { mutableStateOf<Contact?>(null) }
    val customerSearchQuery = remember { mutableStateOf("") }
    val isCustomerSuggestionsExpanded = remember { mutableStateOf(false) }

    // Amounts stay as raw text and are parsed with toFloatOrNull on each recomposition, so blank
    // or unparsable text counts as nothing.
    val cashAmount = remember { mutableStateOf("") }
    val cardAmount = remember { mutableStateOf("") }
    val eleAmount = remember { mutableStateOf("") }
    val discount = remember { mutableStateOf("") }
    val showChequeDialog = remember { mutableStateOf(false) }

    // While isBrowsing is true, the states hold a stored invoice whose id and number are in
    // currentInvoiceId and currentInvoiceNumber. browsingOffset is its position (0 is the newest),
    // and hasOlderInvoices gates the Older button.
    val isBrowsing = remember { mutableStateOf(false) }
    val browsingOffset = remember { mutableIntStateOf(0) }
    val hasOlderInvoices = remember { mutableStateOf(false) }
    val currentInvoiceId = remember { mutableStateOf<Int?>(null) }
    val currentInvoiceNumber = remember { mutableStateOf<String?>(null) }

    // A non-null lastInvoiceId shows the receipt dialog at the bottom of the screen. Printing or
    // closing it sets it back to null.
    val lastInvoiceId = remember { mutableStateOf<Int?>(null) }
    val lastInvoiceNumber = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // A non-null editingItem opens the price dialog for that cart line, and editPrice holds the
    // dialog's text.
    val editingItem = remember { mutableStateOf<CartItem?>(null) }
    val editPrice = remember { mutableStateOf("") }

    // This is read during composition because stringResource is composable, while the save onClick
    // that uses it is not.
    val strWalkIn = stringResource(Res.string.sales_walk_in_customer)

    // Runs once when the screen enters composition. A failure only prints the stack trace, which
    // leaves contacts empty and negative stock disallowed.
    LaunchedEffect(Unit) {
        try {
            contacts.value = api.getContacts()
            allowNegativeStock.value = api.getStoreInfo().allowNegativeStock
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Same debounced search as the quick sale's product field.
    LaunchedEffect(productSearchQuery.value) {
        // The effect is keyed on the query text, so each change cancels the running search before
        // the new one starts.
        searchProductSuggestions(api, productSearchQuery, productSuggestions, isProductSuggestionsExpanded)
    }

    // A chosen product goes to the cart: a serialized one through the picker of its units in stock,
    // any other as one more piece at the price of its stock. The lookup runs in the screen's scope,
    // since clearing the selection ends this effect.
    LaunchedEffect(selectedProduct.value) {
        // A null selection, including the reset on the next line, ends the effect without doing
        // anything.
        val product = selectedProduct.value ?: return@LaunchedEffect
        // The selection is cleared before the lookup, so the field empties and the same product
        // can be picked again.
        selectedProduct.value = null
        productSearchQuery.value = ""
        scope.launch {
            try {
                // A name search can return units of other products, so only units whose productId
                // equals the chosen product's id are kept.
                val units = api.searchItems(product.name).filter { it.productId == product.id }
                if (product.isSerialized) {
                    pickerProduct.value = product
                    // The picker never offers a unit whose id is already the stockItemId of a cart
                    // line.
                    pickerItems.value = units.filter { unit -> cartItems.value.none { it.stockItemId == unit.id } }
                    showImeiPicker.value = true
                } else {
                    val unit = units.firstOrNull()
                    // Only the first unit's quantity is recorded, and 0 is recorded when no unit
                    // was found.
                    productAvailableStock.value += product.id to (unit?.quantity ?: 0)
                    val inCart = cartItems.value.find { it.product.id == product.id }
                    // If the product already has a line with quantity 2, that line becomes 3.
                    // Otherwise a new line of 1 is added at the first unit's selling price, or at
                    // 0 when there is no unit.
                    cartItems.value = if (inCart != null) cartItems.value.map { if (it === inCart) it.copy(quantity = it.quantity + 1) else it }
                    else cartItems.value + CartItem(product, 1, unit?.sellingPrice ?: 0f, stockItemId = unit?.id)
                }
            } catch (e: Throwable) {
                // Any failure of the search shows its message in the error banner.
                errorMessage.value = e.message
            }
        }
    }

    // A scanned or typed code: a device's IMEI goes straight to the cart, anything else is looked up
    // as a barcode.
    val onBarcodeScanned: (String) -> Unit = { code ->
        scope.launch {
            try {
                // Only a unit whose first or second serial number equals the code exactly counts
                // as a device. A code that merely matches a name falls through to the barcode
                // path.
                val device = api.searchItems(code).firstOrNull { it.serialNumber == code || it.serialNumber2 == code }
                if (device != null) {
                    // Builds one SalesScreenItemClick and calls it at once, which adds the device
                    // at its selling price and hides the picker.
                    SalesScreenItemClick(device, api.getProduct(device.productId), cartItems, showImeiPicker)()
                    productSearchQuery.value = ""
                } else {
                    // Any other code goes to loadProductsForBarcode, together with the selection
                    // and suggestion states.
                    loadProductsForBarcode(api, code, selectedProduct, productSearchQuery, productSuggestions, isProductSuggestionsExpanded)
                }
            } catch (e: Throwable) {
                errorMessage.value = e.message
            }
        }
    }

    // Sums are taken in Double and then converted back to Float. For example, lines of 2 × 10.5
    // and 1 × 4 give a total of 25.
    val total = cartItems.value.sumOf { it.quantity * it.price.toDouble() }.toFloat()
    // A blank or unparsable discount counts as 0. With a discount of "5", the 25 becomes 20 to
    // pay.
    val discountValue = discount.value.toFloatOrNull() ?: 0f
    val finalAmount = total - discountValue
    val chequeTotal = chequeItems.sumOf { it.amount.toDouble() }.toFloat()
    // A field becomes a (method, amount) pair only if it parses and is not zero. For example, cash
    // "10", card "0" and electronic "" leave only CASH to 10.
    val parts = listOf(PaymentMethod.CASH to cashAmount, PaymentMethod.CARD to cardAmount, PaymentMethod.ELECTRONIC to eleAmount)
        .mapNotNull { (method, text) -> text.value.toFloatOrNull()?.takeIf { it != 0f }?.let { method to it } }
    // Cheques are added to paid. With one cheque of 3, paid is 13, and the On account line shows
    // 20 − 13 = 7.
    val paid = parts.sumOf { it.second.toDouble() }.toFloat() + chequeTotal
    // Receives the same states that resetSale clears. It is rebuilt on each recomposition and used
    // by the New sale button.
    val resetAction = resetSaleAction(chequeItems, cartItems, selectedCustomer, customerSearchQuery, cashAmount, cardAmount,
        eleAmount, discount, isBrowsing, currentInvoiceId, currentInvoiceNumber, errorMessage, successMessage)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(Res.string.screen_sales) + (currentInvoiceNumber.value?.takeIf { isBrowsing.value }?.let { " — $it" } ?: ""))
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = {
                    // Older: the newest invoice first, then one older each time; newer: back towards
                    // the newest, and past it to a new sale.
                    TextButton(
                        onClick = {
                            scope.launch {
                                // When not browsing, the first press opens the newest invoice
                                // through loadFirstInvoice. After that, each press goes through
                                // loadNextInvoice, starting from the current browsingOffset.
                                if (!isBrowsing.value) {
                                    loadFirstInvoice(api, chequeItems, isLoading, isBrowsing, browsingOffset, currentInvoiceId, currentInvoiceNumber,
                                        contacts, selectedCustomer, customerSearchQuery, discount, cashAmount, cardAmount, eleAmount, cartItems,
                                        hasOlderInvoices, errorMessage, successMessage)
                                } else {
                                    loadNextInvoice(browsingOffset, api, chequeItems, isLoading, isBrowsing, currentInvoiceId, currentInvoiceNumber,
                                        contacts, selectedCustomer, customerSearchQuery, discount, cashAmount, cardAmount, eleAmount, cartItems,
                                        hasOlderInvoices, errorMessage, successMessage)
                                }
                            }
                        },
                        enabled = !isLoading.value && (!isBrowsing.value || hasOlderInvoices.value)
                    ) { Text("Older") }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Newer is enabled only while browsing and passes the same states
                                // to browsePreviousInvoice.
                                browsePreviousInvoice(api, chequeItems, isLoading, isBrowsing, browsingOffset, currentInvoiceId, currentInvoiceNumber,
                                    contacts, selectedCustomer, customerSearchQuery, discount, cashAmount, cardAmount, eleAmount, cartItems,
                                    hasOlderInvoices, errorMessage, successMessage)
                            }
                        },
                        enabled = !isLoading.value && isBrowsing.value
                    ) { Text("Newer") }
                    TextButton(onClick = resetAction) { Text("New sale") }
                }
            )
        }
    ) { padding ->
        Row(modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Products and cart
            Column(modifier = Modifier.weight(1.4f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The product field and its suggestion menu share one expanded flag, which
                // onExpandedChange lets the box toggle.
                ExposedDropdownMenuBox(
                    expanded = isProductSuggestionsExpanded.value,
                    onExpandedChange = { isProductSuggestionsExpanded.value = it }
                ) {
                    // Newlines are removed because the field is single-line. The preview key
                    // handler is rebuilt on each recomposition with the current suggestions, the
                    // trimmed query, the selection setter and onBarcodeScanned.
                    OutlinedTextField(
                        value = productSearchQuery.value,
                        onValueChange = { productSearchQuery.value = it.replace("\n", "") },
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable).fillMaxWidth()
                            .onPreviewKeyEvent(
                                ProductSearchKeyHandler(productSuggestions.value, null, { selectedProduct.value = it },
                                    productSearchQuery.value.trim(), null, onBarcodeScanned)
                            ),
                        label = { Text("Product, barcode or IMEI (Enter)") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        trailingIcon = {
                            BarcodeScannerButton(ScanMode.GENERAL, cartItems.value.size) { onBarcodeScanned(it); true }
                        },
                        singleLine = true
                    )
                    // The menu is composed only when there are suggestions, so an expanded flag
                    // with an empty list shows nothing.
                    if (productSuggestions.value.isNotEmpty()) {
                        ExposedDropdownMenu(
                            expanded = isProductSuggestionsExpanded.value,
                            onDismissRequest = { isProductSuggestionsExpanded.value = false }
                        ) {
                            // Choosing a suggestion only sets selectedProduct and closes the menu.
                            // The add-to-cart effect does the rest.
                            productSuggestions.value.forEach { p ->
                                DropdownMenuItem(
                                    text = { Text((p.brand ?: "") + " " + p.name) },
                                    onClick = {
                                        selectedProduct.value = p
                                        isProductSuggestionsExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                }
                if (isLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                errorMessage.value?.let { msg ->
                    Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.medium) {
                        Text(msg, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.padding(12.dp))
                    }
                    // The effect is keyed on the message text, so a new message restarts the
                    // clearing delay while the same one keeps its running timer.
                    LaunchedEffect(msg) { ClearErrorMessageAfterDelay(errorMessage)() }
                }
                successMessage.value?.let { msg ->
                    Surface(color = Color(0xFFE8F5E9), shape = MaterialTheme.shapes.medium) {
                        Text(msg, color = Color(0xFF2E7D32), modifier = Modifier.padding(12.dp))
                    }
                    // As with errors, a new success text restarts its own clearing delay.
                    LaunchedEffect(msg) { ClearSuccessMessageAfterDelay(successMessage)() }
                }
                // Every handler replaces the list and matches the line by identity. Decrement
                // never goes below 1: a line of 1 stays at 1 and must be removed with delete.
                val cartContent = CartSectionItemContent(
                    items = cartItems.value,
                    allowNegativeStock = allowNegativeStock.value,
                    productAvailableStock = productAvailableStock.value,
                    onRemove = { item -> cartItems.value = cartItems.value.filter { it !== item } },
                    onIncrement = { item -> cartItems.value = cartItems.value.map { if (it === item) it.copy(quantity = it.quantity + 1) else it } },
                    onDecrement = { item ->
                        cartItems.value = cartItems.value.map { if (it === item && it.quantity > 1) it.copy(quantity = it.quantity - 1) else it }
                    },
                    onEdit = { item ->
                        editingItem.value = item
                        editPrice.value = item.price.toString()
                    }
                )
                // Each row is drawn by cartContent, given the item scope and the row's index into
                // the current cart list.
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    items(cartItems.value.size) { index -> cartContent(this, index) }
                }
            }

            // Customer, payment and totals
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Suggestions exclude suppliers and match the query anywhere in the name, ignoring
                // case. An empty query therefore lists every non-supplier contact.
                ContactSearchField(
                    label = stringResource(Res.string.quick_sale_customer_name),
                    query = customerSearchQuery.value,
                    onQueryChange = { customerSearchQuery.value = it },
                    selectedName = selectedCustomer.value?.name,
                    results = contacts.value.filter {
                        it.type != ContactType.SUPPLIER && it.name.contains(customerSearchQuery.value, ignoreCase = true)
                    },
                    isExpanded = isCustomerSuggestionsExpanded.value,
                    onExpandedChange = { isCustomerSuggestionsExpanded.value = it },
                    onSelectContact = {
                        selectedCustomer.value = it
                        customerSearchQuery.value = it.name
                    },
                    onClear = {
                        selectedCustomer.value = null
                        customerSearchQuery.value = ""
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                AmountField("Cash", cashAmount)
                AmountField("Card", cardAmount)
                AmountField("Electronic", eleAmount)
                // The label shows the cheque count and sum. The dialog below edits the whole list.
                OutlinedButton(onClick = { showChequeDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Cheques (${chequeItems.size}): $chequeTotal")
                }
                AmountField("Discount", discount)
                HorizontalDivider()
                // These are display-only lines. On account is floored at 0, so overpaying shows 0
                // rather than a negative value.
                TotalLine("Total", total)
                TotalLine("To pay", finalAmount)
                TotalLine("Paid", paid)
                // What is not paid now stays on the customer's account.
                TotalLine("On account", (finalAmount - paid).coerceAtLeast(0f))
                // A new sale gets id 0 and a number built from the current milliseconds; while
                // browsing, the stored id and number are reused. The payment method is the only
                // method used when there is exactly one, DEBT when there is none, and CASH when
                // there are several. For example, cash plus a cheque gives CASH, card alone gives
                // CARD, and nothing paid gives DEBT.
                Button(
                    onClick = {
                        isLoading.value = true
                        val invoice = Invoice(
                            id = currentInvoiceId.value ?: 0,
                            invoiceNumber = if (isBrowsing.value) currentInvoiceNumber.value ?: "" else "INV-${System.currentTimeMillis()}",
                            dateTime = System.currentTimeMillis(),
                            totalAmount = total,
                            discount = discountValue,
                            finalAmount = finalAmount,
                            paymentMethod = (parts.map { it.first } + listOfNotNull(PaymentMethod.CHEQUE.takeIf { chequeItems.isNotEmpty() }))
                                .let { methods -> methods.singleOrNull() ?: if (methods.isEmpty()) PaymentMethod.DEBT else PaymentMethod.CASH },
                            sellerId = user.id,
                            contactId = selectedCustomer.value?.id,
                            customerName = selectedCustomer.value?.name ?: customerSearchQuery.value.ifBlank { strWalkIn }
                        )
                        val splitPayments = parts.map { (method, amount) -> InvoicePayment(amount = amount, method = method) }
                        scope.launch {
                            // The split payments cover only cash, card and electronic amounts,
                            // since cheques are passed as their own list. isLoading was already
                            // set true before launching.
                            saveInvoice(api, invoice, chequeItems, splitPayments, user, isBrowsing, currentInvoiceId, cartItems, lastInvoiceId,
                                lastInvoiceNumber, selectedCustomer, customerSearchQuery, cashAmount, cardAmount, eleAmount, discount,
                                currentInvoiceNumber, errorMessage, successMessage, isLoading)
                        }
                    },
                    enabled = cartItems.value.isNotEmpty() && !isLoading.value,
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) { Text(stringResource(Res.string.add_save), fontWeight = FontWeight.Bold) }
            }
        }
    }

    // The dialog has no confirm button: clicking a unit row is the confirmation, and cancel or
    // dismiss only hides it.
    if (showImeiPicker.value) {
        pickerProduct.value?.let { product ->
            AlertDialog(
                onDismissRequest = { showImeiPicker.value = false },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { showImeiPicker.value = false }) { Text(stringResource(Res.string.cancel)) } },
                title = { Text((product.brand ?: "") + " " + product.name) },
                text = {
                    LazyColumn(modifier = Modifier.height(360.dp)) {
                        // Each row gets its index, the full unit list, the product, the cart and
                        // the picker flag.
                        items(pickerItems.value.size) { index ->
                            SalesScreenItemContent(index, pickerItems.value, product, cartItems, showImeiPicker)
                        }
                    }
                }
            )
        }
    }

    // initialCheques is a copy, so edits in the dialog do not touch the sale. Confirming replaces
    // the whole cheque list.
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

    // Text that does not parse leaves the price unchanged but still closes the dialog. For
    // example, "12,5" fails toFloatOrNull and the old price stays.
    editingItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { editingItem.value = null },
            confirmButton = {
                Button(onClick = {
                    editPrice.value.toFloatOrNull()?.let { price ->
                        cartItems.value = cartItems.value.map { if (it === item) it.copy(price = price) else it }
                    }
                    editingItem.value = null
                }) { Text(stringResource(Res.string.add_save)) }
            },
            dismissButton = { TextButton(onClick = { editingItem.value = null }) { Text(stringResource(Res.string.cancel)) } },
            title = { Text(item.product.name) },
            text = { AmountField("Price", editPrice) }
        )
    }

    // The id is read before lastInvoiceId is cleared, so the launched print still has it after the
    // dialog closes.
    if (lastInvoiceId.value != null) {
        AlertDialog(
            onDismissRequest = { lastInvoiceId.value = null },
            confirmButton = {
                Button(onClick = {
                    val id = lastInvoiceId.value!!
                    scope.launch { PrintReceiptAction(api, id, errorMessage)() }
                    lastInvoiceId.value = null
                }) { Text("Print receipt") }
            },
            dismissButton = { TextButton(onClick = { lastInvoiceId.value = null }) { Text(stringResource(Res.string.permissions_close)) } },
            title = { Text(stringResource(Res.string.quick_sale_success)) },
            text = { Text(lastInvoiceNumber.value) }
        )
    }
}

/**
 * The decimal keyboard is only a hint. Any text is stored as typed, and callers parse it later.
 */
@Composable
private fun AmountField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Float.toString is used as is, so an amount of 7 shows as "7.0".
 */
@Composable
private fun TotalLine(label: String, amount: Float) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(amount.toString(), fontWeight = FontWeight.Bold)
    }
}

/**
 * Clears the sale being made or edited back to a new, empty sale.
 */
internal fun resetSale(
    chequeItems: SnapshotStateList<Cheque>,
    cartItems: MutableState<List<CartItem>>,
    selectedCustomer: MutableState<Contact?>,
    customerSearchQuery: MutableState<String>,
    cashAmount: MutableState<String>,
    cardAmount: MutableState<String>,
    eleAmount: MutableState<String>,
    discount: MutableState<String>,
    isBrowsing: MutableState<Boolean>,
    currentInvoiceId: MutableState<Int?>,
    currentInvoiceNumber: MutableState<String?>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
) {
    // Only the sale and browsing states are cleared. browsingOffset, hasOlderInvoices and
    // lastInvoiceId keep their values, and the next Older press goes through loadFirstInvoice
    // because isBrowsing becomes false.
    chequeItems.clear()
    cartItems.value = emptyList()
    selectedCustomer.value = null
    customerSearchQuery.value = ""
    cashAmount.value = ""
    cardAmount.value = ""
    eleAmount.value = ""
    discount.value = ""
    isBrowsing.value = false
    currentInvoiceId.value = null
    currentInvoiceNumber.value = null
    errorMessage.value = null
    successMessage.value = null
}

/**
 * Opens the invoice at offset (0 = newest) for viewing and editing: its lines, payments, cheques
 * and customer fill the sale's states. Nothing changes when there is no invoice there.
 */
internal suspend fun loadInvoiceAt(
    api: ProductApi,
    chequeItems: SnapshotStateList<Cheque>,
    isLoading: MutableState<Boolean>,
    isBrowsing: MutableState<Boolean>,
    browsingOffset: MutableIntState,
    currentInvoiceId: MutableState<Int?>,
    currentInvoiceNumber: MutableState<String?>,
    contacts: MutableState<List<Contact>>,
    selectedCustomer: MutableState<Contact?>,
    customerSearchQuery: MutableState<String>,
    discount: MutableState<String>,
    cashAmount: MutableState<String>,
    cardAmount: MutableState<String>,
    eleAmount: MutableState<String>,
    cartItems: MutableState<List<CartItem>>,
    hasOlderInvoices: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    offset: Int,
) {
    // The finally block clears isLoading on every path, including the early return below.
    isLoading.value = true
    try {
        // A null result means there is no invoice at that offset. Only hasOlderInvoices becomes
        // false, and the current sale and browsing states stay as they were.
        val (data, hasOlder) = api.getInvoiceAt(offset) ?: run {
            hasOlderInvoices.value = false
            return
        }
        // Products are fetched once per distinct id; for example, three lines of two products make
        // two getProduct calls. Stock items are then fetched once per line that has a stockItemId.
        val products = data.items.map { it.productId }.distinct().associateWith { api.getProduct(it) }
        cartItems.value = data.items.map { line ->
            val stock = line.stockItemId?.let { api.getStockItem(it) }
            // getValue cannot miss here, because every line's productId is a key of the products
            // map built above.
            CartItem(products.getValue(line.productId), line.quantity, line.unitPrice, stock?.serialNumber, stock?.serialNumber2, line.stockItemId)
        }
        chequeItems.clear()
        chequeItems.addAll(data.cheques)
        // Adds all payments of a method and shows a zero total as blank. For example, cash
        // payments of 5 and 2.5 give "7.5", and no card payments give "".
        fun paidBy(method: PaymentMethod): String =
            data.payments.filter { it.method == method }.sumOf { it.amount.toDouble() }.toFloat().takeIf { it != 0f }?.toString() ?: ""
        cashAmount.value = paidBy(PaymentMethod.CASH)
        cardAmount.value = paidBy(PaymentMethod.CARD)
        eleAmount.value = paidBy(PaymentMethod.ELECTRONIC)
        // A zero discount is shown as a blank field, matching how the totals treat blank text.
        discount.value = data.invoice.discount.takeIf { it != 0f }?.toString() ?: ""
        // The customer is looked up by contactId among the loaded contacts. If none is found, the
        // field falls back to the stored customerName, then to empty.
        selectedCustomer.value = contacts.value.find { it.id == data.invoice.contactId }
        customerSearchQuery.value = selectedCustomer.value?.name ?: data.invoice.customerName ?: ""
        // These are set only after every fetch has succeeded. A failure shows its message and
        // leaves the browsing id, number and offset as they were.
        currentInvoiceId.value = data.invoice.id
        currentInvoiceNumber.value = data.invoice.invoiceNumber
        isBrowsing.value = true
        browsingOffset.intValue = offset
        hasOlderInvoices.value = hasOlder
        errorMessage.value = null
        successMessage.value = null
    } catch (e: Throwable) {
        // The banner shows only when the exception has a non-null message.
        errorMessage.value = e.message
    } finally {
        isLoading.value = false
    }
}

/**
 * Click on a unit in the picker: the device goes into the cart at its selling price and the picker
 * closes.
 */
internal class SalesScreenItemClick(
    private val item: StockItem,
    private val product: ProductDefinition,
    private val cartItems: MutableState<List<CartItem>>,
    private val showImeiPicker: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Appends a line of quantity 1 with both serial numbers and the stock item id, without
     * checking for an existing line. Because it has a serial number, CartItemRow shows no quantity
     * buttons for it.
     */
    override fun invoke() {
        cartItems.value += CartItem(product, 1, item.sellingPrice, item.serialNumber, item.serialNumber2, item.id)
        showImeiPicker.value = false
    }
}

@Composable
internal fun SalesScreenItemHeadline(item: StockItem) {
    // Falls back to "#" followed by the stock item id when the unit has neither serial number.
    Text(listOfNotNull(item.serialNumber, item.serialNumber2).joinToString(" / ").ifEmpty { "#${item.id}" })
}

@Composable
internal fun SalesScreenItemSupporting(item: StockItem) {
    // Shows the unit's condition and its selling price.
    Text("${item.condition} · ${item.sellingPrice}")
}

/**
 * A nullable composable slot that holds only an add icon.
 */
internal val salesScreenTrailingLambda: (@Composable () -> Unit)? = { Icon(Icons.Default.Add, contentDescription = null) }

/**
 * One cart line: product, IMEIs, quantity (for products sold by quantity, not above the stock
 * unless negative stock is allowed), price and total.
 */
@Composable
fun CartItemRow(
    item: CartItem,
    allowNegativeStock: Boolean,
    availableStock: Int?,
    onRemove: () -> Unit,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
    onEdit: () -> Unit
) {
    // The name, serials and line total take the free width, and the buttons sit at the end of the
    // row.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // The brand and a space appear only when the brand is non-null.
            Text((item.product.brand?.let { "$it " } ?: "") + item.product.name, fontWeight = FontWeight.Bold)
            listOfNotNull(item.serialNumber, item.serialNumber2).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" / "), style = MaterialTheme.typography.bodySmall)
            }
            // The line total is the Float product, for example 3 × 2.5 = 7.5.
            Text("${item.quantity} × ${item.price} = ${item.quantity * item.price}", style = MaterialTheme.typography.bodySmall)
        }
        // Quantity controls appear only for lines without a first serial number, so such device
        // lines stay at the quantity they were added with.
        if (item.serialNumber == null) {
            IconButton(onClick = onDecrement, enabled = item.quantity > 1) { Icon(Icons.Default.Remove, null) }
            Text(item.quantity.toString())
            // With an available stock of 4 and a quantity of 4, the button is disabled unless
            // negative stock is allowed. A null available stock never disables it.
            IconButton(onClick = onIncrement, enabled = allowNegativeStock || availableStock == null || item.quantity < availableStock) {
                Icon(Icons.Default.Add, null)
            }
            Spacer(Modifier.width(8.dp))
        }
        IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, null) }
        IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) }
    }
}
