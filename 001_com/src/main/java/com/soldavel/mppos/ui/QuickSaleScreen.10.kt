package com.soldavel.mppos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.User
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

// This part of the screen's body lays out the padded, scrollable column with the
// error and success banners, the three cards and the submit button. It relies on
// these members declared elsewhere in this file:
//   fun clearErrorMessageAfterDelay(errorMessage: MutableState<String?>)
//   fun clearSuccessMessageAfterDelay(successMessage: MutableState<String?>)
//   fun errorCardContent(errorMessage: MutableState<String?>)
//   fun successCardContent(successMessage: MutableState<String?>)
//   fun productCardContent(onAddNewProduct: () -> Unit, imei2: MutableState<String>, imei1: MutableState<String>, isProductSuggestionsExpanded: MutableState<Boolean>, selectedProduct: MutableState<Product?>, productSearchQuery: MutableState<String>, productSuggestions: MutableState<List<Product>>, scope: CoroutineScope, api: ProductApi, column: ColumnScope)
//   fun supplierCardContent(user: User, supplierSearchQuery: MutableState<String>, selectedSupplier: MutableState<Contact?>, contacts: MutableState<List<Contact>>, isSupplierSuggestionsExpanded: MutableState<Boolean>, costPrice: MutableState<String>, column: ColumnScope)
//   fun customerCardContent(customerSearchQuery: MutableState<String>, selectedCustomer: MutableState<Contact?>, contacts: MutableState<List<Contact>>, isCustomerSuggestionsExpanded: MutableState<Boolean>, showAddCustomerDialog: MutableState<Boolean>, sellingPrice: MutableState<String>, amountReceived: MutableState<String>, paymentMethod: MutableState<String>, column: ColumnScope)
//   fun submitAction(strWalkInError: String, scope: CoroutineScope, sellingPrice: MutableState<String>, amountReceived: MutableState<String>, selectedCustomer: MutableState<Contact?>, errorMessage: MutableState<String?>, isLoading: MutableState<Boolean>, api: ProductApi, strSuccessMsg: String, selectedProduct: MutableState<Product?>, imei1: MutableState<String>, imei2: MutableState<String>, selectedSupplier: MutableState<Contact?>, costPrice: MutableState<String>, customerSearchQuery: MutableState<String>, strQuickCustomer: String, paymentMethod: MutableState<String>, lastInvoiceId: MutableState<Int?>, lastInvoiceNumber: MutableState<String?>, successMessage: MutableState<String?>, productSearchQuery: MutableState<String>, supplierSearchQuery: MutableState<String>)
//   fun submitButtonContent(isLoading: MutableState<Boolean>, amountReceived: MutableState<String>, sellingPrice: MutableState<String>, row: RowScope)
@Composable
private fun QuickSaleScreenBody(
    padding: PaddingValues,
    errorMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    isProductSuggestionsExpanded: MutableState<Boolean>,
    productSearchQuery: MutableState<String>,
    productSuggestions: MutableState<List<Product>>,
    selectedProduct: MutableState<Product?>,
    onAddNewProduct: () -> Unit,
    imei1: MutableState<String>,
    imei2: MutableState<String>,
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
    paymentMethod: MutableState<String>,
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
    // Scaffold padding is applied before the background, so the gradient only fills the area
    // inside the bars.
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
        // verticalScroll comes before padding, so the 16dp inset sits inside the scrolled content
        // and scrolls with it. spacedBy only spaces children that are present, so hidden banners
        // leave no gap.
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
                // The current text is captured so it can serve as the effect key below.
                val errorMsg = errorMessage.value
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    errorCardContent(errorMessage)
                }
                
                // Keyed on the message text, so a new error restarts the clear timer, while
                // setting the same text again keeps the running one. When the value becomes null
                // this branch leaves composition and the effect is cancelled.
                LaunchedEffect(errorMsg) {
                    clearErrorMessageAfterDelay(errorMessage)
                }
            }
            
            // Checked separately from the error, so both banners can show at once.
            if (successMessage.value != null) {
                val successMsg = successMessage.value
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFE8F5E9)
                ) {
                    successCardContent(successMessage)
                }
                
                // Same keying as the error effect: a different success text restarts the timer.
                LaunchedEffect(successMsg) {
                    clearSuccessMessageAfterDelay(successMessage)
                }
            }
            
            // Product Section
            POSCard {
                // `this` is the receiver of the POSCard content lambda, passed on as the column
                // scope the helper takes.
                productCardContent(onAddNewProduct, imei2, imei1, isProductSuggestionsExpanded, selectedProduct, productSearchQuery, productSuggestions, scope, api, this)
            }
            
            // Supplier Section
            POSCard {
                supplierCardContent(user, supplierSearchQuery, selectedSupplier, contacts, isSupplierSuggestionsExpanded, costPrice, this)
            }
            
            // Customer Section
            POSCard {
                customerCardContent(customerSearchQuery, selectedCustomer, contacts, isCustomerSuggestionsExpanded, showAddCustomerDialog, sellingPrice, amountReceived, paymentMethod, this)
            }
            
            // Submit Button
            val isValid = imei1.value.isNotBlank() && 
                         selectedProduct.value != null && 
                         selectedSupplier.value != null && 
                         sellingPrice.value.isNotBlank() &&
                         !isLoading.value
            
            // The button is enabled only with an IMEI 1, a product, a supplier, a selling price
            // and no request in flight. That blocks a second submit while loading. Cost price,
            // amount received and customer are not required here. The click lambda is remembered
            // only on the strings, scope and api. The MutableState arguments are not keys, so it
            // keeps the instances from when it was created. The caller must keep passing the same
            // instances for clicks to see current values.
            Button(
                onClick = remember(strWalkInError, scope, strQuickCustomer, api, strSuccessMsg) {
                    { submitAction(strWalkInError, scope, sellingPrice, amountReceived, selectedCustomer, errorMessage, isLoading, api, strSuccessMsg, selectedProduct, imei1, imei2, selectedSupplier, costPrice, customerSearchQuery, strQuickCustomer, paymentMethod, lastInvoiceId, lastInvoiceNumber, successMessage, productSearchQuery, supplierSearchQuery) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = isValid,
                shape = RoundedCornerShape(16.dp)
            ) {
                // `this` is the Button's RowScope, passed to the helper.
                submitButtonContent(isLoading, amountReceived, sellingPrice, this)
            }
        }
    }
}
