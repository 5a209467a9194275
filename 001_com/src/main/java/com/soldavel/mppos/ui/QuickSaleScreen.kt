package com.soldavel.mppos.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.soldavel.mppos.Contact
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.User
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.quick_sale_quick_customer
import fenriria.app.shared.generated.resources.quick_sale_success
import fenriria.app.shared.generated.resources.quick_sale_walk_in_error
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.compose.resources.stringResource

/**
 * Quick sale form. All form state lives here, so the content and both dialogs read and write the
 * same values.
 */
@Composable
fun QuickSaleScreen(
    user: User,
    onBack: () -> Unit,
    onAddNewProduct: () -> Unit
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so recomposition keeps a single ProductApi instead of building a new one each
    // time.
    val api = remember { ProductApi() }

    // Form states
    val imei1 = remember { mutableStateOf("") }
    val imei2 = remember { mutableStateOf<String?>(null) }
    val selectedProduct = remember { mutableStateOf<ProductDefinition?>(null) }
    val productSearchQuery = remember { mutableStateOf("") }
    val productSuggestions = remember { mutableStateOf<List<ProductDefinition>>(emptyList()) }
    val isProductSuggestionsExpanded = remember { mutableStateOf(false) }
    
    // Supplier states
    val contacts = remember { mutableStateOf<List<Contact>>(emptyList()) }
    val selectedSupplier = remember { mutableStateOf<Contact?>(null) }
    val supplierSearchQuery = remember { mutableStateOf("") }
    val isSupplierSuggestionsExpanded = remember { mutableStateOf(false) }
    val costPrice = remember { mutableStateOf("") }
    
    // Customer states
    val selectedCustomer = remember { mutableStateOf<Contact?>(null) }
    val customerSearchQuery = remember { mutableStateOf("") }
    val isCustomerSuggestionsExpanded = remember { mutableStateOf(false) }
    
    val sellingPrice = remember { mutableStateOf("") }
    val amountReceived = remember { mutableStateOf("") }
    // A new sale starts with cash selected.
    val paymentMethod = remember { mutableStateOf(PaymentMethod.CASH) }
    
    // Loading & feedback states
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val lastInvoiceNumber = remember { mutableStateOf<String?>(null) }
    val lastInvoiceId = remember { mutableStateOf<String?>(null) }
    
    // Add Customer Dialog states
    val showAddCustomerDialog = remember { mutableStateOf(false) }
    val newCustomerName = remember { mutableStateOf("") }
    val newCustomerPhone = remember { mutableStateOf("") }
    val newCustomerIdNumber = remember { mutableStateOf("") }

    // Strings
    val strQuickCustomer = stringResource(Res.string.quick_sale_quick_customer)
    val strSuccessMsg = stringResource(Res.string.quick_sale_success)
    val strWalkInError = stringResource(Res.string.quick_sale_walk_in_error)

    // Load contacts
    LaunchedEffect(Unit) {
        try {
            contacts.value = api.getContacts()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Search Product Auto-complete
    LaunchedEffect(productSearchQuery.value) {
        val trimmed = productSearchQuery.value.trim()
        // Queries shorter than two characters after trimming, such as " a ", send no request and
        // clear any earlier suggestions.
        if (trimmed.length >= 2) {
            // Debounce: this effect is keyed on the query, so each keystroke cancels the previous
            // run during this wait and only a query left unchanged for 300 ms reaches the API.
            delay(300.milliseconds)
            try {
                productSuggestions.value = api.getProducts(search = trimmed)
                // The dropdown opens only when the search returned at least one product.
                isProductSuggestionsExpanded.value = productSuggestions.value.isNotEmpty()
            } catch (e: Throwable) {
                // On failure the previous suggestions stay in state but the dropdown is closed, so
                // stale results are not offered.
                isProductSuggestionsExpanded.value = false
            }
        } else {
            productSuggestions.value = emptyList()
            isProductSuggestionsExpanded.value = false
        }
    }

    Scaffold(
        topBar = {
            quickSaleTopBar(onBack)
        },
        content = { padding ->
            quickSaleContent(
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
                paddingValues = padding
            )
        }
    )

    // Add Customer Dialog
    if (showAddCustomerDialog.value) {
        // Shown while the flag is true. The new-customer fields live at screen level, so closing
        // the dialog does not clear what was typed.
        AlertDialog(
            onDismissRequest = { showAddCustomerDialog.value = false },
            confirmButton = {
                addCustomerDialogContent(
                    scope = scope,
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
            },
            dismissButton = {
                addCustomerDialogDismiss(showAddCustomerDialog = showAddCustomerDialog)
            },
            title = {
                addCustomerDialogTitle()
            },
            text = {
                addCustomerDialogText(
                    newCustomerName = newCustomerName,
                    newCustomerPhone = newCustomerPhone,
                    newCustomerIdNumber = newCustomerIdNumber
                )
            }
        )
    }

    // Success Dialog
    if (lastInvoiceNumber.value != null) {
        // Shown while an invoice number is set; dismissing clears the number and id together so
        // neither outlives the other.
        AlertDialog(
            onDismissRequest = { 
                lastInvoiceNumber.value = null
                lastInvoiceId.value = null
            },
            confirmButton = {
                lastInvoiceDialogContent(
                    scope = scope,
                    api = api,
                    lastInvoiceId = lastInvoiceId,
                    errorMessage = errorMessage,
                    lastInvoiceNumber = lastInvoiceNumber
                )
            },
            dismissButton = {
                lastInvoiceDialogDismiss(lastInvoiceNumber = lastInvoiceNumber, lastInvoiceId = lastInvoiceId)
            },
            icon = {
                lastInvoiceDialogIcon()
            },
            title = {
                lastInvoiceDialogTitle()
            },
            text = {
                lastInvoiceDialogText()
            }
        )
    }
}
