/*
 * Builds a single-screen quick sale form in Compose. The operator enters one or two IMEIs, picks a
 * product definition, a supplier (with cost price when permitted), a customer or walk-in, a
 * selling price, an amount received and a payment method, then submits. QuickSaleScreen owns every
 * form value as a remembered MutableState holder and passes the same holders to the section
 * composables, so a write from any child recomposes every reader. Contacts load once on entry, and
 * product suggestions reload through an effect keyed on the search text. The sell button calls
 * confirmQuickSale, which applies the walk-in payment rule before launching quickSaleSubmit; the
 * success and add-customer dialogs open from the lastInvoiceNumber and showAddCustomerDialog
 * holders.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.Permission
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.ScanMode
import com.soldavel.mppos.User
import com.soldavel.mppos.formatSafe
import com.soldavel.mppos.isImeiPair
import com.soldavel.mppos.network.ProductApi
import com.soldavel.mppos.ui.theme.SuccessGreen
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.add_save
import fenriria.app.shared.generated.resources.quick_sale_complete_op
import fenriria.app.shared.generated.resources.quick_sale_cost_price
import fenriria.app.shared.generated.resources.quick_sale_customer_name
import fenriria.app.shared.generated.resources.quick_sale_product_imei
import fenriria.app.shared.generated.resources.quick_sale_purchase_from
import fenriria.app.shared.generated.resources.quick_sale_quick_customer
import fenriria.app.shared.generated.resources.quick_sale_sell_full_cash
import fenriria.app.shared.generated.resources.quick_sale_success
import fenriria.app.shared.generated.resources.quick_sale_supplier_name
import fenriria.app.shared.generated.resources.quick_sale_walk_in_error
import fenriria.app.shared.generated.resources.quick_sale_walk_in_full_pay
import fenriria.app.shared.generated.resources.sales_walk_in_customer
import fenriria.app.shared.generated.resources.screen_quick_sale
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Root of the screen. It creates and owns all state holders, starts the contact load and the
 * product auto-complete effect, and places the two dialogs after the Scaffold so they draw above
 * the form while their flags are set.
 */
@Composable
fun QuickSaleScreen(
    user: User,
    onBack: () -> Unit,
    onAddNewProduct: () -> Unit
) {
    // This scope is bound to the composition, so coroutines launched from click handlers (submit,
    // add customer, invoice) are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps one ProductApi for as long as the screen stays in composition, so
    // recompositions do not build new clients.
    val api = remember { ProductApi() }

    // Form states
    val imei1 = remember { mutableStateOf("") }
    // Null means there is no second IMEI. ProductImeiSection adds the " / " separator only when
    // this is non-null, so an empty string here would show a trailing separator.
    val imei2 = remember { mutableStateOf<String?>(null) }
    // Set by picking a suggestion; any typed edit in the product field clears it through
    // onSearchChange, so a stale selection cannot survive a changed query.
    val selectedProduct = remember { mutableStateOf<ProductDefinition?>(null) }
    val productSearchQuery = remember { mutableStateOf("") }
    // Filled only by searchProductSuggestions (and handed to loadProductsForBarcode); it is
    // emptied when the query is shorter than two characters.
    val productSuggestions = remember { mutableStateOf<List<ProductDefinition>>(emptyList()) }
    // Shared by the ExposedDropdownMenuBox and productSearchField, so the box, the menu and the
    // search effect can all open or close the same menu.
    val isProductSuggestionsExpanded = remember { mutableStateOf(false) }
    
    // Supplier states
    val contacts = remember { mutableStateOf<List<Contact>>(emptyList()) }
    // Set only from the supplier dropdown's onSelected, which also copies the contact's name into
    // supplierSearchQuery.
    val selectedSupplier = remember { mutableStateOf<Contact?>(null) }
    val supplierSearchQuery = remember { mutableStateOf("") }
    val isSupplierSuggestionsExpanded = remember { mutableStateOf(false) }
    // Kept as raw text; the field is shown only to users with VIEW_COST_PRICE, but the holder is
    // passed to the submit call either way.
    val costPrice = remember { mutableStateOf("") }
    
    // Customer states
    val selectedCustomer = remember { mutableStateOf<Contact?>(null) }
    val customerSearchQuery = remember { mutableStateOf("") }
    val isCustomerSuggestionsExpanded = remember { mutableStateOf(false) }
    
    // Raw text, parsed with toFloatOrNull only in confirmQuickSale, so a value that does not parse
    // counts as 0 there.
    val sellingPrice = remember { mutableStateOf("") }
    // A blank value has meaning: confirmQuickSale treats it as full payment and the sell button
    // switches to its full-cash label.
    val amountReceived = remember { mutableStateOf("") }
    // Starts as CASH; the chips in PaymentMethodChips are the only place that change it on this
    // screen.
    val paymentMethod = remember { mutableStateOf(PaymentMethod.CASH) }
    
    // Loading & feedback states
    val isLoading = remember { mutableStateOf(false) }
    // Shown as a banner by QuickSaleScreenBody and cleared again by the effect started there.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the success dialog; both dialog buttons and dismissal set it and
    // lastInvoiceId back to null.
    val lastInvoiceNumber = remember { mutableStateOf<String?>(null) }
    // Used only by LastInvoiceButton, which reads it before clearing it.
    val lastInvoiceId = remember { mutableStateOf<Int?>(null) }
    
    // Add Customer Dialog states
    val showAddCustomerDialog = remember { mutableStateOf(false) }
    // The three new-customer fields live here rather than in the dialog, so their text survives
    // the dialog closing and reopening.
    val newCustomerName = remember { mutableStateOf("") }
    val newCustomerPhone = remember { mutableStateOf("") }
    val newCustomerIdNumber = remember { mutableStateOf("") }

    // Strings
    val strQuickCustomer = stringResource(Res.string.quick_sale_quick_customer)
    // stringResource is composable, so the texts are resolved here and passed down as plain
    // Strings for confirmQuickSale, which runs in a click handler outside composition.
    val strSuccessMsg = stringResource(Res.string.quick_sale_success)
    val strWalkInError = stringResource(Res.string.quick_sale_walk_in_error)

    // Load contacts
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition. A failure leaves contacts
        // empty and shows the exception message in the error banner.
        try {
            contacts.value = api.getContacts()
        } catch (e: Throwable) {
            // The exception is also printed; the UI shows only e.message, which may be null, and a
            // null leaves the banner hidden.
            e.printStackTrace()
            errorMessage.value = e.message
        }
    }

    // Search Product Auto-complete
    LaunchedEffect(productSearchQuery.value) {
        // Every change of the query cancels the previous run, including its 300 ms delay inside
        // searchProductSuggestions. Only a query that stays unchanged for that long reaches the
        // API. For example, typing "ab" then "abc" quickly sends one request, for "abc".
        searchProductSuggestions(api, productSearchQuery, productSuggestions, isProductSuggestionsExpanded)
    }

    // The body receives the shared holders, not copies, so anything it writes is visible to the
    // dialogs below and to the effects above.
    Scaffold(
        topBar = {
            QuickSaleTopBar(onBack)
        },
        content = { padding ->
            QuickSaleScreenBody(
                strWalkInError = strWalkInError,
                scope = scope,
                strQuickCustomer = strQuickCustomer,
                api = api,
                strSuccessMsg = strSuccessMsg,
                errorMessage = errorMessage,
                successMessage = successMessage,
                onAddNewProduct = onAddNewProduct,
                imei2 = imei2,
                imei1 = imei1,
                isProductSuggestionsExpanded = isProductSuggestionsExpanded,
                selectedProduct = selectedProduct,
                productSearchQuery = productSearchQuery,
                productSuggestions = productSuggestions,
                user = user,
                supplierSearchQuery = supplierSearchQuery,
                selectedSupplier = selectedSupplier,
                contacts = contacts,
                isSupplierSuggestionsExpanded = isSupplierSuggestionsExpanded,
                costPrice = costPrice,
                customerSearchQuery = customerSearchQuery,
                selectedCustomer = selectedCustomer,
                isCustomerSuggestionsExpanded = isCustomerSuggestionsExpanded,
                showAddCustomerDialog = showAddCustomerDialog,
                sellingPrice = sellingPrice,
                amountReceived = amountReceived,
                paymentMethod = paymentMethod,
                isLoading = isLoading,
                lastInvoiceId = lastInvoiceId,
                lastInvoiceNumber = lastInvoiceNumber,
                padding = padding
            )
        }
    )

    // Add Customer Dialog
    if (showAddCustomerDialog.value) {
        // Shown while showAddCustomerDialog is true; tapping outside only hides it and keeps the
        // typed fields.
        AlertDialog(
            onDismissRequest = { showAddCustomerDialog.value = false },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // Runs in the screen scope, so the call can suspend; it receives the
                        // selection, query, contact list, dialog flag and error holders and
                        // updates them itself.
                        addQuickSaleCustomer(
                            api = api,
                            newCustomerName = newCustomerName,
                            newCustomerPhone = newCustomerPhone,
                            newCustomerIdNumber = newCustomerIdNumber,
                            selectedCustomer = selectedCustomer,
                            customerSearchQuery = customerSearchQuery,
                            contacts = contacts,
                            showAddCustomerDialog = showAddCustomerDialog,
                            errorMessage = errorMessage
                        )
                    }
                }) { Text(stringResource(Res.string.add_save)) }
            },
            dismissButton = {
                CancelAddCustomerButton(showAddCustomerDialog = showAddCustomerDialog)
            },
            title = {
                Text("New customer")
            },
            text = {
                NewCustomerFields(
                    newCustomerName = newCustomerName,
                    newCustomerPhone = newCustomerPhone,
                    newCustomerIdNumber = newCustomerIdNumber
                )
            }
        )
    }

    // Success Dialog
    if (lastInvoiceNumber.value != null) {
        // Opens once lastInvoiceNumber is set; the body text is that invoice number.
        AlertDialog(
            onDismissRequest = { 
                lastInvoiceNumber.value = null
                lastInvoiceId.value = null
            },
            confirmButton = {
                LastInvoiceButton(
                    scope = scope,
                    api = api,
                    lastInvoiceId = lastInvoiceId,
                    errorMessage = errorMessage,
                    lastInvoiceNumber = lastInvoiceNumber
                )
            },
            dismissButton = {
                ResetLastInvoiceButton(lastInvoiceNumber = lastInvoiceNumber, lastInvoiceId = lastInvoiceId)
            },
            icon = {
                Icon(Icons.Default.CheckCircle, contentDescription = null)
            },
            title = {
                Text(stringResource(Res.string.quick_sale_success))
            },
            text = {
                Text(lastInvoiceNumber.value ?: "")
            }
        )
    }
}

// Puts a scanned IMEI into the first slot, or into the second slot when it pairs with the first.
private fun handleImeiScanned(imei1: MutableState<String>, imei2: MutableState<String?>, scanned: String) {
    // Scanner output may carry surrounding spaces or line breaks; trimming keeps the stored IMEIs
    // comparable with isImeiPair.
    val cleaned = scanned.trim()
    when {
        // First case: an empty first slot takes the scan, and the second slot is left as it is.
        imei1.value.isEmpty() -> {
            imei1.value = cleaned
        }

        // Second case: the second slot fills only while it is empty and isImeiPair accepts the
        // first IMEI together with the scan. With imei1 "A" and imei2 null, a scan "B" that pairs
        // gives A / B.
        imei2.value == null && isImeiPair(imei1.value, cleaned) -> {
            imei2.value = cleaned
        }

        else -> {
            // The second IMEI is already set or the scan does not pair with the first,
            // so treat the newly scanned value as a fresh primary IMEI.
            imei1.value = cleaned
            // Clearing the second slot here stops an old second IMEI from staying paired with a
            // new first IMEI.
            imei2.value = null
        }
    }
}

/**
 * Plain app bar whose back arrow calls the onBack passed to QuickSaleScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickSaleTopBar(onBack: () -> Unit) {
    TopAppBar(
        title = { Text(stringResource(Res.string.screen_quick_sale)) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The back icon uses the auto-mirrored variant, so it flips for right-to-left
                // layouts.
                Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "بازگشت")
            }
        }
    )
}

/**
 * Text inside the error banner; its colour is onErrorContainer, to match the errorContainer
 * Surface that wraps it in QuickSaleScreenBody.
 */
@Composable
private fun QuickSaleErrorText(errorMessage: String) {
    Text(
        text = errorMessage,
        color = MaterialTheme.colorScheme.onErrorContainer,
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Content of the success banner: a check icon followed by the message.
 */
@Composable
private fun QuickSaleSuccessRow(successMessage: String) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon is tinted with the theme's SuccessGreen, while the text next to it uses its own
        // fixed colour.
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            tint = SuccessGreen
        )
        // Gap between icon and text.
        Spacer(Modifier.width(8.dp))
        // Message text, drawn in the smaller body style.
        Text(
            successMessage,
            color = Color(0xFF2E7D32),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Handles a paste into the IMEI field. Line breaks are removed before trimming, so "A\n" becomes
 * "A". A value with "/" is left to other code, so "A/B" changes nothing here.
 */
private fun onImeiPasted(imei1: MutableState<String>, imei2: MutableState<String?>, pasted: String) {
    // A single pasted IMEI (no "/") replaces IMEI1 and clears IMEI2;
    // input containing "/" is ignored here.
    val cleaned = pasted.replace("\n", "").trim()
    // Only input without a separator is taken as a single IMEI.
    if (!cleaned.contains("/")) {
        // Replaces the first IMEI with the pasted value.
        imei1.value = cleaned
        // The second IMEI is dropped so it cannot stay paired with the new first one.
        imei2.value = null
    }
}

/**
 * Clear action for the IMEI pair. It is drawn only while the first IMEI has text, and it resets
 * both slots so a second IMEI never remains without a first.
 */
@Composable
private fun clearImeiButton(imei1: MutableState<String>, imei2: MutableState<String?>) {
    if (imei1.value.isNotEmpty()) {
        IconButton(onClick = {
            imei1.value = ""
            imei2.value = null
        }) {
            // Close icon with a "Clear" content description for accessibility.
            Icon(Icons.Default.Close, contentDescription = "Clear")
        }
    }
}

/**
 * Wraps handleImeiScanned in the Boolean-returning callback shape; it returns true in every case,
 * whichever slot the scan went into.
 */
private fun onImeiScanned(
    imei1: MutableState<String>,
    imei2: MutableState<String?>,
    scanned: String,
): Boolean {
    handleImeiScanned(imei1, imei2, scanned)
    return true
}

/**
 * Setter for the product menu's expanded flag, in callback form.
 */
private fun onExpandedChange(
    isProductSuggestionsExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    isProductSuggestionsExpanded.value = expanded
}

/**
 * Edit handler for the product search field. It first drops any selected product, so displayValue
 * in productSearchField falls back to the typed query; then it stores the text without line
 * breaks.
 */
private fun onSearchChange(
    selectedProduct: MutableState<ProductDefinition?>,
    productSearchQuery: MutableState<String>,
    text: String,
) {
    // The guard avoids writing the same null again when nothing was selected.
    if (selectedProduct.value != null) selectedProduct.value = null
    productSearchQuery.value = text.replace("\n", "")
}

/**
 * Barcode callback for the product search. The query is set synchronously, which also restarts the
 * auto-complete effect in QuickSaleScreen, while loadProductsForBarcode runs in a separate
 * coroutine with the selection and suggestion holders. It returns true for every barcode.
 */
private fun onBarcodeScanned(
    scope: CoroutineScope,
    productSearchQuery: MutableState<String>,
    api: ProductApi,
    selectedProduct: MutableState<ProductDefinition?>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
    barcode: String,
): Boolean {
    // Put the barcode into the search field and look it up in the background.
    productSearchQuery.value = barcode
    // The launch returns at once, so the scanner callback does not wait for the lookup.
    scope.launch {
        loadProductsForBarcode(
            api,
            barcode,
            selectedProduct,
            productSearchQuery,
            productSuggestions,
            isProductSuggestionsExpanded,
        )
    }
    // true is returned right after launching, before the lookup has finished.
    return true
}

/**
 * Trailing icons of the product field: a clear button, the barcode scanner and the dropdown arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun productSearchRow(
    scope: CoroutineScope,
    api: ProductApi,
    selectedProduct: MutableState<ProductDefinition?>,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {

        // The clear button appears when there is a selection or typed text; it resets both, so the
        // field shows an empty query.
        if (selectedProduct.value != null || productSearchQuery.value.isNotEmpty()) {
            // Clears the selected product and empties the search query in one tap.
            IconButton(onClick = {
                selectedProduct.value = null
                productSearchQuery.value = ""
            }) {
                Icon(Icons.Default.Close, contentDescription = "Clear")
            }
        }

        // Camera barcode scanner for the product search; each scan triggers a lookup.
        BarcodeScannerButton(
            mode = ScanMode.GENERAL,
            currentCount = if (selectedProduct.value != null) 1 else 0,
            onScanResult = remember(scope, api) {
                { barcode: String ->
                    onBarcodeScanned(
                        scope,
                        productSearchQuery,
                        api,
                        selectedProduct,
                        productSuggestions,
                        isProductSuggestionsExpanded,
                        barcode,
                    )
                }
            },
        )

        // The arrow only reflects the shared expanded flag; opening and closing is handled by the
        // surrounding ExposedDropdownMenuBox.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isProductSuggestionsExpanded.value)
    }
}

/**
 * Suggestion label. A null brand becomes an empty string, so the label then starts with a space:
 * brand null and name "X" gives " X".
 */
@Composable
private fun productName(p: ProductDefinition) {
    // Builds the label as brand, a space, then the product name.
    Text((p.brand ?: "") + " " + p.name)
}

/**
 * Called when a suggestion is tapped. It stores the product and closes the menu, and it leaves the
 * query text unchanged.
 */
private fun onProductSelected(
    p: ProductDefinition,
    selectedProduct: MutableState<ProductDefinition?>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
) {
    // Setting the product makes productSearchField show "[brand] name" in place of the query.
    selectedProduct.value = p
    isProductSuggestionsExpanded.value = false
}

/**
 * Product search text field and its suggestion menu. The field shows either the selected product
 * or the typed query, but every edit goes to the query. For example, with "[B] N" shown, typing
 * "x" sends "[B] Nx" to onSearchChange, which clears the selection and stores "[B] Nx" as the
 * query.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
private fun ExposedDropdownMenuBoxScope.productSearchField(
    selectedProduct: MutableState<ProductDefinition?>,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    scope: CoroutineScope,
    api: ProductApi,
    isProductSuggestionsExpanded: MutableState<Boolean>,
    ) {
    // A chosen product is shown as "[brand] name" instead of the typed query
    val displayValue = if (selectedProduct.value != null) {
        "[${selectedProduct.value?.brand ?: ""}] ${selectedProduct.value?.name}"
    } else {
        // With no selection the field shows exactly what was typed.
        productSearchQuery.value
    }

    // The remembered lambdas take no keys; they capture the holder objects, which stay the same
    // across recompositions, so writes still reach the current state.
    OutlinedTextField(
        value = displayValue,
        onValueChange = remember { { newValue: String ->
            onSearchChange(selectedProduct, productSearchQuery, newValue)
        } },
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable).fillMaxWidth()
            .onPreviewKeyEvent(remember { EnterKeyHandler(productSuggestions, selectedProduct, productSearchQuery) }),
        label = { Text("Search Product (Press Enter)") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = { productSearchRow(scope, api, selectedProduct, productSearchQuery, productSuggestions, isProductSuggestionsExpanded) },
        shape = RoundedCornerShape(16.dp),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
    )

    // The menu is composed only when there are suggestions, so an expanded flag with an empty list
    // shows nothing.
    if (productSuggestions.value.isNotEmpty()) {
        ExposedDropdownMenu(
            expanded = isProductSuggestionsExpanded.value,
            onDismissRequest = remember { { isProductSuggestionsExpanded.value = false } }
        ) {
            // Each item writes the shared selection and expanded holders when tapped.
            suggestionMenuItems(productSuggestions, selectedProduct, isProductSuggestionsExpanded)
        }
    }
}

/**
 * One menu item per suggestion, in the order the list holds them.
 */
@Composable
private fun ColumnScope.suggestionMenuItems(
    productSuggestions: MutableState<List<ProductDefinition>>,
    selectedProduct: MutableState<ProductDefinition?>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
) {
    // remember(p) keys each click lambda to its product, so an item reused for a different product
    // gets a new lambda.
    productSuggestions.value.forEach { p ->
        DropdownMenuItem(
            text = { productName(p) },
            onClick = remember(p) { { onProductSelected(p, selectedProduct, isProductSuggestionsExpanded) } }
        )
    }
}

//Product & IMEI Section
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProductImeiSection(
    onAddNewProduct: () -> Unit,
    imei2State: MutableState<String?>,
    imei1State: MutableState<String>,
    isProductSuggestionsExpandedState: MutableState<Boolean>,
    selectedProductState: MutableState<ProductDefinition?>,
    productSearchQueryState: MutableState<String>,
    productSuggestionsState: MutableState<List<ProductDefinition>>,
    scope: CoroutineScope,
    api: ProductApi
) {
    // The `by` delegates read and write the shared holders, so assignments below update the state
    // seen by the submit logic and other sections.
    var imei1 by imei1State
    var imei2 by imei2State
    var isProductSuggestionsExpanded by isProductSuggestionsExpandedState

    // Header, IMEI row, product search box and the new-product link, stacked with 12 dp spacing.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        POSSectionHeader(Icons.Default.QrCode, stringResource(Res.string.quick_sale_product_imei))
        // The IMEI field and its scanner button sit side by side; the field takes the remaining
        // width.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both IMEIs are edited in one field. The text is split on the first " / " only: "A /
            // B" gives A and B, "A" gives A and null, "A / B / C" gives A and "B / C". Deleting
            // the separator by hand joins both into the first slot.
            OutlinedTextField(
                // Both IMEIs are shown in one field, separated by " / "
                value = imei2?.let { "$imei1 / $it" } ?: imei1,
                onValueChange = {
                    val parts = it.split(" / ", limit = 2)
                    imei1 = parts[0]
                    imei2 = parts.getOrNull(1)
                },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(Res.string.quick_sale_product_imei)) },
                leadingIcon = { Icon(Icons.Default.QrCode, contentDescription = null) },
                trailingIcon = {
                    if (imei1.isNotEmpty()) {
                        // Clears both slots together, like clearImeiButton.
                        IconButton(onClick = { imei1 = ""; imei2 = null }) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
            // The count passed is how many slots are filled, from 0 to 2. A scan fills the first
            // blank slot and then the second; with both set the callback returns false and changes
            // nothing. This path stores the scan as received, with no trimming and no isImeiPair
            // check.
            BarcodeScannerButton(ScanMode.IMEI, listOfNotNull(imei1.ifBlank { null }, imei2).size) { scanned ->
                when {
                    imei1.isBlank() -> { imei1 = scanned; true }
                    imei2 == null -> { imei2 = scanned; true }
                    else -> false
                }
            }
        }

        // The same expanded state is handed to productSearchField, so either the box or the
        // menu can open or close it.
        ExposedDropdownMenuBox(
            expanded = isProductSuggestionsExpanded,
            onExpandedChange = { isProductSuggestionsExpanded = it }
        ) {
            // The same holders as the rest of the screen are passed on, so a selection made in the
            // menu is what the submit button validates.
            productSearchField(selectedProductState, productSearchQueryState, productSuggestionsState, scope, api, isProductSuggestionsExpandedState)
        }

        // Only calls the caller's onAddNewProduct; this screen changes no state here.
        TextButton(onClick = onAddNewProduct, modifier = Modifier.align(Alignment.End)) { Text("+ New product") }
    }
}

// Supplier block of the quick sale card: supplier lookup and, for users allowed
// to see it, the cost price.
@Composable
private fun ColumnScope.supplierSection(
    user: User,
    supplierSearchQuery: MutableState<String>,
    selectedSupplier: MutableState<Contact?>,
    contacts: MutableState<List<Contact>>,
    isSupplierSuggestionsExpanded: MutableState<Boolean>,
    costPrice: MutableState<String>
) {
    // Supplier block content: header, contact search and the cost price field.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Section header with a shipping icon and the purchase-from title.
        POSSectionHeader(Icons.Default.LocalShipping, stringResource(Res.string.quick_sale_purchase_from))
        
        // Only contacts typed SUPPLIER or BOTH are offered; the filter runs again on each
        // recomposition. Picking one also copies its name into the query so the field text matches
        // the choice.
        ContactSearchField(
            query = supplierSearchQuery.value,
            onQueryChange = { supplierSearchQuery.value = it },
            selected = selectedSupplier.value,
            onSelected = { 
                selectedSupplier.value = it
                supplierSearchQuery.value = it.name
            },
            contacts = contacts.value.filter { it.type == ContactType.SUPPLIER || it.type == ContactType.BOTH },
            isExpanded = isSupplierSuggestionsExpanded.value,
            onExpandedChange = { isSupplierSuggestionsExpanded.value = it },
            label = stringResource(Res.string.quick_sale_supplier_name)
        )

        // Without VIEW_COST_PRICE the field is not composed, and costPrice keeps whatever it
        // holds.
        if (user.hasPermission(Permission.VIEW_COST_PRICE)) {
            OutlinedTextField(
                value = costPrice.value,
                onValueChange = { costPrice.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.quick_sale_cost_price)) },
                leadingIcon = { Icon(Icons.Default.AttachMoney, contentDescription = null) },
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        }
    }
}

// Customer block of the quick sale card: customer lookup (or a new customer), selling price,
// amount received and payment method.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.customerSection(
    customerSearchQuery: MutableState<String>,
    selectedCustomer: MutableState<Contact?>,
    contacts: MutableState<List<Contact>>,
    isCustomerSuggestionsExpanded: MutableState<Boolean>,
    showAddCustomerDialog: MutableState<Boolean>,
    sellingPrice: MutableState<String>,
    amountReceived: MutableState<String>,
    paymentMethod: MutableState<PaymentMethod>
) {
    // Customer block content: contact search, selling price, amount received, shortage warning and
    // payment chips.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Only CUSTOMER or BOTH contacts are offered. onClear drops both the selection and the
        // query, which returns the sale to walk-in; onAddNew only raises the dialog flag read by
        // QuickSaleScreen.
        ContactSearchField(
            query = customerSearchQuery.value,
            onQueryChange = { customerSearchQuery.value = it },
            selected = selectedCustomer.value,
            onSelected = { 
                selectedCustomer.value = it
                customerSearchQuery.value = it.name
            },
            contacts = contacts.value.filter { it.type == ContactType.CUSTOMER || it.type == ContactType.BOTH },
            isExpanded = isCustomerSuggestionsExpanded.value,
            onExpandedChange = { isCustomerSuggestionsExpanded.value = it },
            label = stringResource(Res.string.quick_sale_customer_name),
            onClear = {
                selectedCustomer.value = null
                customerSearchQuery.value = ""
            },
            onAddNew = { showAddCustomerDialog.value = true }
        )

        // While no customer is chosen, every selling-price edit is copied into amountReceived, so
        // a walk-in sale defaults to full payment. Typing "100" with no customer sets both to
        // "100"; once a customer is set the two fields move independently.
        OutlinedTextField(
            value = sellingPrice.value,
            onValueChange = {
                sellingPrice.value = it
                // Without a customer the sale is paid in full
                if (selectedCustomer.value == null) {
                    // This overwrites any amount typed earlier, but only while there is no
                    // customer.
                    amountReceived.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Selling price") },
            shape = RoundedCornerShape(16.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )

        // The warning below appears only for walk-ins with a typed amount more than 0.01 under the
        // price. With a price of "100", "99.5" shows it and "99.995" does not; a blank amount
        // shows nothing because confirmQuickSale will fill it.
        OutlinedTextField(
            value = amountReceived.value,
            onValueChange = { amountReceivedChanged(amountReceived, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount received") },
            trailingIcon = { FillSellingPriceButton(amountReceived, sellingPrice) },
            shape = RoundedCornerShape(16.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        // Same rule as confirmQuickSale: a blank amount counts as paid in full.
        ShortageText(
            selectedCustomer.value == null && amountReceived.value.isNotBlank() &&
                (amountReceived.value.toFloatOrNull() ?: 0f) < (sellingPrice.value.toFloatOrNull() ?: 0f) - 0.01f
        )
        // FlowRow wraps the chips onto another line when the width runs out.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PaymentMethodChips(paymentMethod) }
    }
}

/**
 * Change handler for the amount field; it passes the new text to setAmountReceived.
 */
private fun amountReceivedChanged(
    amountReceived: MutableState<String>,
    value: String,
) {
    // Writes the new amount through the shared setter.
    setAmountReceived(amountReceived, value)
}

// Shown only when a selling price exists and the received amount does not match it yet.
@Composable
private fun FillSellingPriceButton(
    amountReceived: MutableState<String>,
    sellingPrice: MutableState<String>,
) {
    // Compares the two values as returned by the getters, as text rather than parsed numbers.
    val differs = getAmountReceived(amountReceived) != getSellingPrice(sellingPrice)
    // With no selling price there is nothing to copy, so the button stays hidden.
    val hasPrice = getSellingPrice(sellingPrice).isNotEmpty()
    // The arrow appears only when copying would change something and a price exists.
    if (differs && hasPrice) {
        IconButton(
            onClick = { setAmountReceived(amountReceived, getSellingPrice(sellingPrice)) },
            content = {
                Icon(
                    Icons.Default.ArrowForward,
                    contentDescription = null,
                )
            },
        )
    }
}

/**
 * Walk-in full-payment warning; the caller decides when it applies.
 */
@Composable
private fun ShortageText(isShortage: Boolean) {
    // When the flag is false nothing is composed, so no space is reserved.
    if (isShortage) {
        Text(
            text = stringResource(Res.string.quick_sale_walk_in_full_pay),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

@Composable
private fun FlowRowScope.PaymentMethodChips(paymentMethod: MutableState<PaymentMethod>) {
    // Three methods in a fixed order. Each chip's label is the enum constant's name, and exactly
    // one chip is selected: the one equal to the current method.
    listOf(PaymentMethod.CASH, PaymentMethod.ELECTRONIC, PaymentMethod.CARD).forEach { method ->
        FilterChip(
            selected = getPaymentMethod(paymentMethod) == method,
            onClick = { setPaymentMethod(paymentMethod, method) },
            label = { Text(method.name) },
            shape = RoundedCornerShape(12.dp),
        )
    }
}

// An empty received amount defaults to the full selling price; a walk-in sale
// (no customer selected) must be paid in full before it is submitted.
private fun confirmQuickSale(
    strWalkInError: String,
    scope: CoroutineScope,
    sellingPrice: MutableState<String>,
    amountReceived: MutableState<String>,
    selectedCustomer: MutableState<Contact?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    api: ProductApi,
    strSuccessMsg: String,
    selectedProduct: MutableState<ProductDefinition?>,
    imei1: MutableState<String>,
    imei2: MutableState<String?>,
    selectedSupplier: MutableState<Contact?>,
    costPrice: MutableState<String>,
    customerSearchQuery: MutableState<String>,
    strQuickCustomer: String,
    paymentMethod: MutableState<PaymentMethod>,
    lastInvoiceId: MutableState<Int?>,
    lastInvoiceNumber: MutableState<String?>,
    successMessage: MutableState<String?>,
    productSearchQuery: MutableState<String>,
    supplierSearchQuery: MutableState<String>
) {
    // A selling price that does not parse counts as 0.
    val sPrice = sellingPrice.value.toFloatOrNull() ?: 0f
    // A var, because a blank amount is replaced with the full price below.
    var aReceived = amountReceived.value.toFloatOrNull() ?: 0f

    // A blank amount with a positive price becomes full payment, and the field is updated too. A
    // price of "250" with a blank amount gives aReceived 250f and field text "250.0", from
    // Float.toString.
    if (amountReceived.value.isBlank() && sPrice > 0) {
        aReceived = sPrice
        amountReceived.value = sPrice.toString()
    }

    // Only walk-ins (no customer) must pay in full, with 0.01 of tolerance. With a price of 100, a
    // received 99.995 passes because it is not below 99.99; 99.9 is rejected.
    if (selectedCustomer.value == null && aReceived < sPrice - 0.01f) {
        // The message is built from the localized template with the price as its argument.
        errorMessage.value = formatSafe(strWalkInError, sPrice.toString())
        // Returning before isLoading is set leaves the button enabled so the user can fix the
        // amount.
        return
    }

    // Setting isLoading disables the button through isValid and swaps its content for a spinner;
    // quickSaleSubmit receives the same holder.
    isLoading.value = true
    // The whole form, the feedback holders and isLoading go to quickSaleSubmit, which runs in the
    // screen scope.
    scope.launch { quickSaleSubmit(api, strSuccessMsg, selectedProduct, imei1, imei2, selectedSupplier, costPrice, selectedCustomer, customerSearchQuery, strQuickCustomer, sellingPrice, amountReceived, paymentMethod, lastInvoiceId, lastInvoiceNumber, successMessage, productSearchQuery, supplierSearchQuery, errorMessage, isLoading) }
}

/**
 * Sell button content: a spinner while loading, otherwise an icon and label chosen by whether the
 * amount is blank.
 */
@Composable
private fun RowScope.sellButtonContent(isLoading: MutableState<Boolean>, amountReceived: MutableState<String>, sellingPrice: MutableState<String>) {
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary
        )
    } else {
        // Follows the rule in confirmQuickSale: a blank amount with a price means the sale is
        // submitted as fully paid, so the button announces a full cash sale.
        val isAutoCash = amountReceived.value.isBlank() && sellingPrice.value.isNotBlank()
        Icon(
            if (isAutoCash) Icons.Default.Payments else Icons.Default.Bolt,
            contentDescription = null
        )
        Spacer(
            modifier = Modifier.width(8.dp)
        )
        Text(
            text = if (isAutoCash) stringResource(Res.string.quick_sale_sell_full_cash) else stringResource(Res.string.quick_sale_complete_op),
            fontWeight = FontWeight.Bold
        )
    }
}

// This part of the screen's body lays out the padded, scrollable column with the
// error and success banners, the three cards and the submit button.
@Composable
private fun QuickSaleScreenBody(
    padding: PaddingValues,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    selectedProduct: MutableState<ProductDefinition?>,
    onAddNewProduct: () -> Unit,
    imei1: MutableState<String>,
    imei2: MutableState<String?>,
    isSupplierSuggestionsExpanded: MutableState<Boolean>,
    supplierSearchQuery: MutableState<String>,
    contacts: MutableState<List<Contact>>,
    selectedSupplier: MutableState<Contact?>,
    costPrice: MutableState<String>,
    user: User,
    isCustomerSuggestionsExpanded: MutableState<Boolean>,
    customerSearchQuery: MutableState<String>,
    selectedCustomer: MutableState<Contact?>,
    sellingPrice: MutableState<String>,
    paymentMethod: MutableState<PaymentMethod>,
    amountReceived: MutableState<String>,
    isLoading: MutableState<Boolean>,
    lastInvoiceId: MutableState<Int?>,
    lastInvoiceNumber: MutableState<String?>,
    showAddCustomerDialog: MutableState<Boolean>,
    strWalkInError: String,
    strSuccessMsg: String,
    scope: CoroutineScope,
    api: ProductApi,
    strQuickCustomer: String
) {
    // Fills the Scaffold's inner area, past its padding, with a vertical gradient from surface to
    // a faint surfaceVariant.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.surface,
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                    )
                )
            )
    ) {
        // The column scrolls, so all three cards and the button stay reachable on short screens or
        // with the keyboard open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Error/Success messages
            if (errorMessage.value != null) {
                // The value is read once into a local, so the banner and the effect key use the
                // same text.
                val errorMsg = errorMessage.value
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    // Non-null here because the enclosing branch checked the holder in the same
                    // composition.
                    QuickSaleErrorText(errorMsg!!)
                }
                
                // Keyed on the message text, so a different message restarts the clear timer; the
                // timer is cancelled if the banner leaves composition first.
                LaunchedEffect(errorMsg) {
                    ClearErrorMessageAfterDelay(errorMessage)()
                }
            }
            
            // Success banner, built the same way as the error banner with a light green
            // background.
            if (successMessage.value != null) {
                val successMsg = successMessage.value
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFE8F5E9)
                ) {
                    QuickSaleSuccessRow(successMsg!!)
                }
                
                // Keyed on the success text, like the error effect, so a new message restarts the
                // timer.
                LaunchedEffect(successMsg) {
                    ClearSuccessMessageAfterDelay(successMessage)()
                }
            }
            
            // Product Section
            POSCard {
                // Product and IMEI card; it shares the screen's scope and api for barcode lookups.
                ProductImeiSection(onAddNewProduct, imei2, imei1, isProductSuggestionsExpanded, selectedProduct, productSearchQuery, productSuggestions, scope, api)
            }
            
            // Supplier Section
            POSCard {
                // Supplier card; it needs user for the cost-price permission check.
                supplierSection(user, supplierSearchQuery, selectedSupplier, contacts, isSupplierSuggestionsExpanded, costPrice)
            }
            
            // Customer Section
            POSCard {
                // Customer and payment card; it shares contacts with the supplier card, each with
                // its own type filter.
                customerSection(customerSearchQuery, selectedCustomer, contacts, isCustomerSuggestionsExpanded, showAddCustomerDialog, sellingPrice, amountReceived, paymentMethod)
            }
            
            // Submit Button
            val isValid = imei1.value.isNotBlank() && 
                         selectedProduct.value != null && 
                         selectedSupplier.value != null && 
                         sellingPrice.value.isNotBlank() &&
                         !isLoading.value
            
            // The button is enabled only with a first IMEI, a selected product, a supplier, a
            // non-blank selling price and no submit running; customer, second IMEI and cost price
            // are optional. The click lambda is rebuilt only when the strings, scope or api
            // change; the holders it reads stay the same objects.
            Button(
                onClick = remember(strWalkInError, scope, strQuickCustomer, api, strSuccessMsg) {
                    { confirmQuickSale(strWalkInError, scope, sellingPrice, amountReceived, selectedCustomer, errorMessage, isLoading, api, strSuccessMsg, selectedProduct, imei1, imei2, selectedSupplier, costPrice, customerSearchQuery, strQuickCustomer, paymentMethod, lastInvoiceId, lastInvoiceNumber, successMessage, productSearchQuery, supplierSearchQuery) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = isValid,
                shape = RoundedCornerShape(16.dp)
            ) {
                // Content switches between the spinner and the labelled icon as isLoading changes.
                sellButtonContent(isLoading, amountReceived, sellingPrice)
            }
        }
    }
}

/**
 * Confirm button of the success dialog for the last invoice.
 */
@Composable
private fun LastInvoiceButton(
    scope: CoroutineScope,
    api: ProductApi,
    lastInvoiceId: MutableState<Int?>,
    errorMessage: MutableState<String?>,
    lastInvoiceNumber: MutableState<String?>
) {
    // The dialog closes on every tap. The invoice action starts only when an id exists, and its
    // result does not keep the dialog open.
    Button(onClick = {
        // Run the invoice request in the background, then clear the last invoice
        val id = lastInvoiceId.value
        if (id != null) {
            // The id is copied before the holders are cleared, so the launched action still gets
            // it; errors go to the shared errorMessage banner.
            scope.launch { PrintReceiptAction(api, id, errorMessage)() }
        }
        lastInvoiceNumber.value = null
        lastInvoiceId.value = null
    }) { Text("Last invoice") }
}

/**
 * Dismiss button of the success dialog; it only clears the invoice holders.
 */
@Composable
private fun ResetLastInvoiceButton(
    lastInvoiceNumber: MutableState<String?>,
    lastInvoiceId: MutableState<Int?>
) {
    // Clears both number and id, which closes the success dialog.
    TextButton(onClick = { lastInvoiceNumber.value = null; lastInvoiceId.value = null }) { Text("Reset") }
}

/**
 * Shared edit handler for the contact fields: line breaks are removed and the menu is opened on
 * every keystroke, so suggestions appear while typing.
 */
private fun queryChanged(onQueryChange: (String) -> Unit, onExpandedChange: (Boolean) -> Unit, text: String) {
    // Line breaks are stripped before the text reaches the caller.
    onQueryChange(text.replace("\n", ""))
    // Each edit reopens the menu, even after it was dismissed.
    onExpandedChange(true)
}

/**
 * Label slot of the contact fields.
 */
@Composable
private fun ContactSearchFieldLabel(label: String) {
    Text(label)
}

/**
 * Placeholder for the contact fields.
 */
@Composable
private fun ContactSearchFieldPlaceholder(
    allowWalkIn: Boolean,
    selected: Contact?,
    query: String
) {
    // The walk-in hint appears only when walk-in is allowed and nothing is selected or typed;
    // otherwise an empty Text fills the slot.
    if (allowWalkIn && selected == null && query.isEmpty()) {
        Text(
            stringResource(Res.string.sales_walk_in_customer)
        )
    } else {
        // An empty Text keeps the slot filled without showing a hint.
        Text("")
    }
}

/**
 * Trailing actions of the contact fields: clear, add new and the dropdown arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContactSearchFieldActions(
    onClear: (() -> Unit)?,
    selected: Contact?,
    query: String,
    onAddNew: (() -> Unit)?,
    isExpanded: Boolean
) {
    // Clear and add appear only when their callbacks are given; the arrow is always there.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clear appears only when there is something to clear: a selection or typed text.
        if (onClear != null && (selected != null || query.isNotEmpty())) {
            IconButton(onClick = { onClear() }) { Icon(Icons.Default.Clear, contentDescription = "Clear") }
        }
        // A null onAddNew hides the add button.
        if (onAddNew != null) {
            IconButton(onClick = { onAddNew() }) { Icon(Icons.Default.Add, contentDescription = "Add new customer") }
        }
        // The arrow shows the same expanded flag that the field's menu uses.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded)
    }
}

/**
 * Contact picker driven by the caller's query and result list. The selection is passed as a name
 * and matched against results, and picking a contact reports it through onSelectContact and closes
 * the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContactSearchField(
    label: String,
    query: String,
    onQueryChange: (String) -> Unit,
    selectedName: String?,
    results: List<Contact>,
    isExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelectContact: (Contact) -> Unit,
    onClear: (() -> Unit)? = null,
    onAddNew: (() -> Unit)? = null,
    allowWalkIn: Boolean = true,
    compactWalkIn: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The selection is derived by name: the first contact in results whose name equals
    // selectedName. It is null when no name is given or no match is listed, and with duplicate
    // names the first one wins.
    val selected = selectedName?.let { name -> results.firstOrNull { it.name == name } }

    Column(modifier = modifier) {
        ExposedDropdownMenuBox(
            expanded = isExpanded,
            onExpandedChange = { onExpandedChange(it) }
        ) {
            // In compact mode, while walk-in applies and nothing is selected or typed, a single
            // walk-in button stands in for the whole field.
            if (compactWalkIn && allowWalkIn && selected == null && query.isEmpty()) {
                TextButton(
                    onClick = {
                        onQueryChange("")
                        onExpandedChange(true)
                    },
                    modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                ) { Text(stringResource(Res.string.sales_walk_in_customer)) }
                // Returning here skips the text field and the menu, so in this state the button
                // alone is the menu anchor.
                return@ExposedDropdownMenuBox
            }

            // The field shows the raw query; the name of a selected contact is not substituted
            // here.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    queryChanged(onQueryChange, onExpandedChange, it)
                },
                label = { ContactSearchFieldLabel(label) },
                placeholder = { ContactSearchFieldPlaceholder(allowWalkIn = allowWalkIn, selected = selected, query = query) },
                singleLine = true,
                trailingIcon = {
                    ContactSearchFieldActions(
                        onClear = onClear,
                        selected = selected,
                        query = query,
                        onAddNew = onAddNew,
                        isExpanded = isExpanded
                    )
                },
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth()
            )
            // The menu shows the walk-in entry first and then every contact in results.
            ExposedDropdownMenu(
                expanded = isExpanded,
                onDismissRequest = { onExpandedChange(false) }
            ) {
                // The walk-in label is resolved here, where it is both shown and matched against
                // the query.
                val walkInLabel = stringResource(Res.string.sales_walk_in_customer)
                // The walk-in entry is listed when the query is empty or the localized walk-in
                // label contains it, ignoring case.
                val walkInVisible =
                    allowWalkIn && (query.isEmpty() || walkInLabel.contains(query, ignoreCase = true))

                // Picking walk-in only empties the query through onQueryChange and closes the
                // menu; it does not call onSelectContact or onClear.
                if (walkInVisible) {
                    DropdownMenuItem(
                        text = { Text(walkInLabel) },
                        onClick = {
                            onQueryChange("")
                            onExpandedChange(false)
                        }
                    )
                }
                // results are listed as given; any filtering by the query is up to the caller.
                results.forEach { contact ->
                    DropdownMenuItem(
                        text = { ContactSearchFieldName(contact = contact) },
                        onClick = {
                            onSelectContact(contact)
                            onExpandedChange(false)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Name-only label for a contact menu item.
 */
@Composable
private fun ContactSearchFieldName(contact: Contact) {
    Text(contact.name)
}

/**
 * Contact field for use inside an ExposedDropdownMenuBox that filters the list itself. The
 * selected contact's name replaces the query in the field, and the walk-in entry acts as a reset
 * that calls onClear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ContactSearchFieldBox(
    contacts: List<Contact>,
    selected: Contact?,
    query: String,
    onQueryChange: (String) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    allowWalkIn: Boolean,
    isExpanded: Boolean,
    label: String,
    onClear: (() -> Unit)?,
    onAddNew: () -> Unit,
    onSelected: (Contact) -> Unit
) {
    // Case-insensitive substring match on the name; an empty query matches every contact, since
    // every string contains "".
    val filtered = contacts.filter { it.name.contains(query, ignoreCase = true) }

    // The selected contact's name wins over the typed query.
    val displayText = selected?.name ?: query

    // Edits go through queryChanged, so each keystroke updates the query and reopens the menu.
    OutlinedTextField(
        value = displayText,
        onValueChange = remember(onQueryChange, onExpandedChange) {
            { text -> queryChanged(onQueryChange, onExpandedChange, text) }
        },
        modifier = Modifier
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable)
            .fillMaxWidth(),
        label = { ContactSearchFieldLabel(label) },
        placeholder = { ContactSearchFieldPlaceholder(allowWalkIn, selected, query) },
        leadingIcon = { quickSaleLeadingIcon() },
        trailingIcon = { ContactSearchFieldActions(
            onClear,
            selected,
            query,
            onAddNew,
            isExpanded
        ) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        shape = RoundedCornerShape(16.dp),
        singleLine = true
    )

    // The menu is composed when there are matches or when the walk-in reset entry would appear;
    // otherwise nothing is shown even while expanded.
    if (filtered.isNotEmpty() || (allowWalkIn && (selected != null || query.isNotEmpty()))) {
        ExposedDropdownMenu(
            expanded = isExpanded,
            onDismissRequest = remember(onExpandedChange) { { onExpandedChange(false) } }
        ) {
            // Here walk-in is offered only when something is selected or typed, the opposite of
            // ContactSearchField, where an empty query shows it.
            if (allowWalkIn && (selected != null || query.isNotEmpty())) {
                DropdownMenuItem(
                    text = { quickSaleWalkInText() },
                    onClick = remember(onClear, onExpandedChange) {
                        {
                            // onClear may be null; then the entry only closes the menu.
                            onClear?.invoke()
                            onExpandedChange(false)
                        }
                    }
                )
            }
            // Each match reports the chosen contact through onSelected, then closes the menu.
            filtered.forEach { contact ->
                DropdownMenuItem(
                    text = { ContactSearchFieldName(contact) },
                    onClick = remember(onSelected, contact, onExpandedChange) {
                        {
                            onSelected(contact)
                            onExpandedChange(false)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Person icon at the start of the contact field.
 */
@Composable
private fun quickSaleLeadingIcon() {
    Icon(Icons.Default.Person, contentDescription = null)
}

/**
 * Text of the walk-in menu entry.
 */
@Composable
private fun quickSaleWalkInText() {
    Text(stringResource(Res.string.sales_walk_in_customer))
}

/**
 * The product fields' auto-complete, run from an effect keyed on the query.
 */
internal suspend fun searchProductSuggestions(
    api: ProductApi,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<ProductDefinition>>,
    isProductSuggestionsExpanded: MutableState<Boolean>
) {
    // The query is trimmed, so leading or trailing spaces neither count toward the length nor
    // reach the API.
    val trimmed = productSearchQuery.value.trim()
    // At least two characters are needed before searching; "a" clears the list, "ab" searches.
    if (trimmed.length >= 2) {
        // Because the calling effect restarts on every query change, this delay is cancelled by
        // further typing and acts as a debounce.
        delay(300.milliseconds)
        try {
            // The result replaces the whole suggestion list.
            productSuggestions.value = api.getProducts(search = trimmed)
            // The menu opens only when the search returned products.
            isProductSuggestionsExpanded.value = productSuggestions.value.isNotEmpty()
        } catch (e: Throwable) {
            // On failure the old suggestions stay in the holder, but the menu is closed.
            isProductSuggestionsExpanded.value = false
        }
    } else {
        // A short query empties the list and closes the menu, so no earlier suggestions stay
        // visible.
        productSuggestions.value = emptyList()
        isProductSuggestionsExpanded.value = false
    }
}
