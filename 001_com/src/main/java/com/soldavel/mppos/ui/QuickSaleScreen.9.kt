package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.formatSafe
import com.soldavel.mppos.network.Contact
import com.soldavel.mppos.network.ProductApi
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.quick_sale_complete_op
import fenriria.app.shared.generated.resources.quick_sale_sell_full_cash
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// An empty received amount defaults to the full selling price; a walk-in sale
// (no customer selected) must be paid in full before it is submitted.
private fun confirmQuickSale(
    strWalkInError: String,
    scope: CoroutineScope,
    sellingPrice: MutableState<String>,
    amountReceived: MutableState<String>,
    selectedCustomer: MutableState<Contact?>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    api: ProductApi,
    strSuccessMsg: String,
    selectedProduct: MutableState<ProductInfo?>,
    imei1: MutableState<String>,
    imei2: MutableState<String>,
    selectedSupplier: MutableState<Contact?>,
    costPrice: MutableState<String>,
    customerSearchQuery: MutableState<String>,
    strQuickCustomer: String,
    paymentMethod: MutableState<PaymentMethod>,
    lastInvoiceId: MutableState<Int?>,
    lastInvoiceNumber: MutableState<String?>,
    successMessage: MutableState<String>,
    productSearchQuery: MutableState<String>,
    supplierSearchQuery: MutableState<String>
) {
    // Blank or non-numeric text parses as 0. A walk-in sale at price 0 therefore passes with
    // nothing received, since 0 < -0.01 is false.
    val sPrice = sellingPrice.value.toFloatOrNull() ?: 0f
    var aReceived = amountReceived.value.toFloatOrNull() ?: 0f

    // A blank received amount counts as full payment, and the value is written back so the field
    // shows it. A price of 0 or unparsable text gets no default.
    if (amountReceived.value.isBlank() && sPrice > 0) {
        aReceived = sPrice
        amountReceived.value = sPrice.toString()
    }

    // Only a walk-in sale has to be paid in full; with a customer selected, a smaller amount
    // passes this check. The 0.01 tolerance absorbs float rounding, so a price of 99.99 with
    // 99.985 received is accepted.
    if (selectedCustomer.value == null && aReceived < sPrice - 0.01f) {
        errorMessage.value = formatSafe(strWalkInError, sPrice.toString())
        // Returns before isLoading is set, so no submission starts.
        return
    }

    isLoading.value = true
    scope.launch(block = SaleSubmitBlock(api, strSuccessMsg, selectedProduct, imei1, imei2, selectedSupplier, costPrice, selectedCustomer, customerSearchQuery, strQuickCustomer, sellingPrice, amountReceived, paymentMethod, lastInvoiceId, lastInvoiceNumber, successMessage, productSearchQuery, supplierSearchQuery, errorMessage, isLoading))
}

@Composable
private fun RowScope.sellButtonContent(isLoading: MutableState<Boolean>, amountReceived: MutableState<String>, sellingPrice: MutableState<String>) {
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = androidx.compose.ui.Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary
        )
    } else {
        // The label depends only on whether the text is blank, not on the parsed price.
        val isAutoCash = amountReceived.value.isBlank() && sellingPrice.value.isNotBlank()
        Icon(
            if (isAutoCash) Icons.Default.Payments else Icons.Default.Bolt,
            contentDescription = null
        )
        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.width(8.dp)
        )
        Text(
            text = if (isAutoCash) stringResource(Res.string.quick_sale_sell_full_cash) else stringResource(Res.string.quick_sale_complete_op),
            fontWeight = FontWeight.Bold
        )
    }
}
