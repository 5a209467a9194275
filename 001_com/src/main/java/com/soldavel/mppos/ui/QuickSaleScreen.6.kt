package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.soldavel.mppos.Contact
import com.soldavel.mppos.Permission
import com.soldavel.mppos.User

import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.quick_sale_cost_price
import fenriria.app.shared.generated.resources.quick_sale_customer_name
import fenriria.app.shared.generated.resources.quick_sale_purchase_from
import fenriria.app.shared.generated.resources.quick_sale_supplier_name

import org.jetbrains.compose.resources.stringResource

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
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        POSSectionHeader(Icons.Default.LocalShipping, stringResource(Res.string.quick_sale_purchase_from))
        
        // Contacts typed BOTH pass this filter and the customer filter, so the same contact can be
        // picked as supplier and customer. Picking one copies its name into the query; later
        // typing changes only the query and leaves the selection in place.
        ContactSearchField(
            query = supplierSearchQuery.value,
            onQueryChange = { supplierSearchQuery.value = it },
            selected = selectedSupplier.value,
            onSelected = { 
                selectedSupplier.value = it
                supplierSearchQuery.value = it.name
            },
            contacts = contacts.value.filter { it.type == com.soldavel.mppos.ContactType.SUPPLIER || it.type == com.soldavel.mppos.ContactType.BOTH },
            isExpanded = isSupplierSuggestionsExpanded.value,
            onExpandedChange = { isSupplierSuggestionsExpanded.value = it },
            label = stringResource(Res.string.quick_sale_supplier_name)
        )

        // Without the permission the field is not shown, but costPrice keeps whatever value it
        // already holds.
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

// Customer block of the quick sale card: customer lookup and selling price.
@Composable
private fun ColumnScope.customerSection(
    customerSearchQuery: MutableState<String>,
    selectedCustomer: MutableState<Contact?>,
    contacts: MutableState<List<Contact>>,
    isCustomerSuggestionsExpanded: MutableState<Boolean>,
    sellingPrice: MutableState<String>,
    amountReceived: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Suppliers are filtered out here, and contacts typed BOTH stay in.
        ContactSearchField(
            query = customerSearchQuery.value,
            onQueryChange = { customerSearchQuery.value = it },
            selected = selectedCustomer.value,
            onSelected = { 
                selectedCustomer.value = it
                customerSearchQuery.value = it.name
            },
            contacts = contacts.value.filter { it.type == com.soldavel.mppos.ContactType.CUSTOMER || it.type == com.soldavel.mppos.ContactType.BOTH },
            isExpanded = isCustomerSuggestionsExpanded.value,
            onExpandedChange = { isCustomerSuggestionsExpanded.value = it },
            label = stringResource(Res.string.quick_sale_customer_name)
        )

        // The price stays as raw text: the decimal keyboard is only a hint, so the value may be
        // empty or not a number and must be parsed where it is used.
        OutlinedTextField(
            value = sellingPrice.value,
            onValueChange = {
                sellingPrice.value = it
                // Without a customer the sale is paid in full
                if (selectedCustomer.value == null) {
                    // This runs only on edits to the price, so a customer chosen later keeps the
                    // mirrored amount, and removing the customer does not resync it until the
                    // price changes again.
                    amountReceived.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
    }
}
