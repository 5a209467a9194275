/*
 * Supplies pieces of a sale-entry screen: a searchable contact dropdown, getter and setter
 * functions over MutableState holders, and the body and cancel button of an add-customer dialog.
 * None of it keeps state of its own. Every value lives in a holder or parameter owned by the
 * caller. Changes flow back either through callbacks, as in ContactSearchField, or by writing
 * straight into the passed MutableState, as in NewCustomerFields and CancelAddCustomerButton. Any
 * composable reading the same holder recomposes afterwards, so the caller sees new text or a
 * closed dialog without more wiring. No call order is needed among these functions.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ProductDefinition
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.cancel
import fenriria.app.shared.generated.resources.sales_id_number
import fenriria.app.shared.generated.resources.users_full_name
import org.jetbrains.compose.resources.stringResource

/**
 * Everything it shows comes from the caller, which owns the query, selection, expanded flag and
 * list. The list is shown exactly as passed, so narrowing it by the query is the caller's job.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    selected: Contact?,
    onSelected: (Contact) -> Unit,
    contacts: List<Contact>,
    isExpanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    label: String,
    onClear: (() -> Unit)? = null,
    allowWalkIn: Boolean = false,
    onAddNew: (() -> Unit)? = null
) {
    // Open and close requests from the box go straight to onExpandedChange, so the menu stays as
    // it is until the caller updates isExpanded.
    ExposedDropdownMenuBox(
        expanded = isExpanded,
        onExpandedChange = onExpandedChange
    ) {
        // Typing and gaining focus both ask to open the menu. On any key event, if exactly one
        // contact remains and its name equals the query ignoring case, that contact is
        // selected and the event is consumed. The clear button replaces the dropdown arrow only
        // when a contact is selected and onClear is given.
        OutlinedTextField(
            value = query,
            onValueChange = {
                onQueryChange(it)
                onExpandedChange(true)
            },
            label = { Text(label) },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
                .onFocusChanged { if (it.isFocused) onExpandedChange(true) }
                .onKeyEvent { if (contacts.size == 1 && contacts.first().name.equals(query, true)) { onSelected(contacts.first()); true } else false },
            trailingIcon = {
                val clear = onClear
                if (selected != null && clear != null) IconButton(onClick = clear) { Icon(Icons.Default.Close, null) }
                else ExposedDropdownMenuDefaults.TrailingIcon(isExpanded)
            },
            singleLine = true,
            prefix = if (selected != null) { { ContactIcon(selected, Modifier.size(24.dp)) } } else null
        )
        // Dismissing, for example by tapping outside, only asks to close the menu. The query and
        // selection stay as they are.
        ExposedDropdownMenu(expanded = isExpanded, onDismissRequest = { onExpandedChange(false) }) {
            // Picking an item only reports the contact. Closing the menu and updating the query
            // are left to onSelected.
            contacts.forEach { contact -> DropdownMenuItem(text = { Text(contact.name) }, leadingIcon = { ContactIcon(contact, Modifier.size(24.dp)) }, onClick = { onSelected(contact) }) }
            // Each tap builds a new Contact named "Walk-in" of type CUSTOMER rather than reusing a
            // stored one. The option is offered only while nothing is selected.
            if (allowWalkIn && selected == null) DropdownMenuItem(text = { Text("Walk-In Customer") }, leadingIcon = { Icon(Icons.Default.PersonAdd, null, modifier = Modifier.size(24.dp)) }, onClick = { onSelected(Contact(name = "Walk-in", type = ContactType.CUSTOMER)) })
            // This option is hidden when no callback is given or a contact is already selected.
            if (onAddNew != null && selected == null) DropdownMenuItem(text = { Text("Add New") }, leadingIcon = { Icon(Icons.Default.Add, null, modifier = Modifier.size(24.dp)) }, onClick = onAddNew)
        }
    }
}

// Accessors for the delegated state values that QuickSaleScreen remembers.
internal fun getImei1(imei1: MutableState<String>): String = imei1.value
/**
 * Writing through MutableState makes every composable that reads this value recompose.
 */
internal fun setImei1(imei1: MutableState<String>, value: String) { imei1.value = value }

/**
 * Each pair below has the same shape: the getter returns the holder's current value and the setter
 * replaces it with no check, so a blank or malformed string is stored exactly as given.
 */
internal fun getImei2(imei2: MutableState<String>): String = imei2.value
internal fun setImei2(imei2: MutableState<String>, value: String) { imei2.value = value }

/**
 * A null value means no product is chosen, so passing null to the setter is how a selection is
 * cleared.
 */
internal fun getSelectedProduct(selectedProduct: MutableState<ProductDefinition?>): ProductDefinition? = selectedProduct.value
internal fun setSelectedProduct(selectedProduct: MutableState<ProductDefinition?>, value: ProductDefinition?) { selectedProduct.value = value }

/**
 * This getter is private and so can be called only from this file, while its setter is internal
 * and reachable from the rest of the module.
 */
private fun getProductSearchQuery(productSearchQuery: MutableState<String>): String = productSearchQuery.value
internal fun setProductSearchQuery(productSearchQuery: MutableState<String>, value: String) { productSearchQuery.value = value }

/**
 * The suggestion list is swapped as a whole, so a list obtained earlier through the getter keeps
 * its old contents after a later set.
 */
internal fun getProductSuggestions(productSuggestions: MutableState<List<ProductDefinition>>): List<ProductDefinition> = productSuggestions.value
internal fun setProductSuggestions(productSuggestions: MutableState<List<ProductDefinition>>, value: List<ProductDefinition>) { productSuggestions.value = value }

private fun getIsProductSuggestionsExpanded(isProductSuggestionsExpanded: MutableState<Boolean>): Boolean = isProductSuggestionsExpanded.value
internal fun setIsProductSuggestionsExpanded(isProductSuggestionsExpanded: MutableState<Boolean>, value: Boolean) { isProductSuggestionsExpanded.value = value }

/**
 * The contact list is replaced whole, like the product suggestions, so one set call is one change
 * for every reader.
 */
private fun getContacts(contacts: MutableState<List<Contact>>): List<Contact> = contacts.value
internal fun setContacts(contacts: MutableState<List<Contact>>, value: List<Contact>) { contacts.value = value }

/**
 * Supplier and customer selections are nullable, and setting null leaves nothing selected.
 */
internal fun getSelectedSupplier(selectedSupplier: MutableState<Contact?>): Contact? = selectedSupplier.value
internal fun setSelectedSupplier(selectedSupplier: MutableState<Contact?>, value: Contact?) { selectedSupplier.value = value }

private fun getSupplierSearchQuery(supplierSearchQuery: MutableState<String>): String = supplierSearchQuery.value
internal fun setSupplierSearchQuery(supplierSearchQuery: MutableState<String>, value: String) { supplierSearchQuery.value = value }

private fun getIsSupplierSuggestionsExpanded(isSupplierSuggestionsExpanded: MutableState<Boolean>): Boolean = isSupplierSuggestionsExpanded.value
/**
 * Both accessors for this flag are private, so only code in this file can open or close the
 * supplier menu through them.
 */
private fun setIsSupplierSuggestionsExpanded(isSupplierSuggestionsExpanded: MutableState<Boolean>, value: Boolean) { isSupplierSuggestionsExpanded.value = value }

/**
 * Prices and the received amount are held as the raw text of their input fields. Turning them into
 * numbers is left to the reader, and an unparsable string is kept as it is.
 */
internal fun getCostPrice(costPrice: MutableState<String>): String = costPrice.value
internal fun setCostPrice(costPrice: MutableState<String>, value: String) { costPrice.value = value }

internal fun getSelectedCustomer(selectedCustomer: MutableState<Contact?>): Contact? = selectedCustomer.value
internal fun setSelectedCustomer(selectedCustomer: MutableState<Contact?>, value: Contact?) { selectedCustomer.value = value }

internal fun getCustomerSearchQuery(customerSearchQuery: MutableState<String>): String = customerSearchQuery.value
internal fun setCustomerSearchQuery(customerSearchQuery: MutableState<String>, value: String) { customerSearchQuery.value = value }

private fun getIsCustomerSuggestionsExpanded(isCustomerSuggestionsExpanded: MutableState<Boolean>): Boolean = isCustomerSuggestionsExpanded.value
private fun setIsCustomerSuggestionsExpanded(isCustomerSuggestionsExpanded: MutableState<Boolean>, value: Boolean) { isCustomerSuggestionsExpanded.value = value }

internal fun getSellingPrice(sellingPrice: MutableState<String>): String = sellingPrice.value
internal fun setSellingPrice(sellingPrice: MutableState<String>, value: String) { sellingPrice.value = value }

internal fun getAmountReceived(amountReceived: MutableState<String>): String = amountReceived.value
internal fun setAmountReceived(amountReceived: MutableState<String>, value: String) { amountReceived.value = value }

/**
 * Unlike the selections, the payment method is a non-null type, so some method is always set.
 */
internal fun getPaymentMethod(paymentMethod: MutableState<PaymentMethod>): PaymentMethod = paymentMethod.value
internal fun setPaymentMethod(paymentMethod: MutableState<PaymentMethod>, value: PaymentMethod) { paymentMethod.value = value }

private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean = isLoading.value
internal fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }

private fun getErrorMessage(errorMessage: MutableState<String>): String = errorMessage.value
/**
 * The error text is a non-null String, so clearing it means writing some string rather than null.
 */
internal fun setErrorMessage(errorMessage: MutableState<String>, value: String) { errorMessage.value = value }

/**
 * Receives the dialog flag itself rather than a callback, so whoever holds the same MutableState
 * sees the dialog disappear on the next recomposition.
 */
@Composable
internal fun CancelAddCustomerButton(showAddCustomerDialog: MutableState<Boolean>) {
    // This only hides the dialog. The field states are left as typed.
    TextButton(
        onClick = { showAddCustomerDialog.value = false }
    ) { cancelCustomerLabel() }
}

/**
 * The cancel label comes from the shared string resources, so it follows the app's locale.
 */
@Composable
private fun cancelCustomerLabel() {
    Text(stringResource(Res.string.cancel))
}

/**
 * Each field shows its holder's current value and writes every keystroke back into it, so the
 * caller can read the finished input from the same three holders whenever it needs it.
 */
@Composable
internal fun NewCustomerFields(newCustomerName: MutableState<String>, newCustomerPhone: MutableState<String>, newCustomerIdNumber: MutableState<String>) {
    // The 8 dp spacing puts a fixed gap between the stacked name, phone and ID number fields.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Input is stored untrimmed and unvalidated, so empty values reach addQuickSaleCustomer.
    OutlinedTextField(value = newCustomerName.value, onValueChange = {
                            newCustomerName.value = it
                        }, label = { newCustomerNameLabel() }, modifier = Modifier.fillMaxWidth())

    // The phone field sets no keyboard type, so letters and symbols are accepted along with
    // digits.
    OutlinedTextField(value = newCustomerPhone.value, onValueChange = {
                            newCustomerPhone.value = it
                        }, label = { newCustomerPhoneLabel() }, modifier = Modifier.fillMaxWidth())

    // The ID number is free text as well, with no length or format rule.
    OutlinedTextField(value = newCustomerIdNumber.value, onValueChange = {
                            newCustomerIdNumber.value = it
                        }, label = { newCustomerIdNumberLabel() }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * The name label comes from string resources and is localized like the cancel text.
 */
@Composable
private fun newCustomerNameLabel() {
    Text(stringResource(Res.string.users_full_name))
}

/**
 * Unlike the other two labels, the phone label is a fixed English string and reads the same in
 * every locale.
 */
@Composable
private fun newCustomerPhoneLabel() {
    Text("Phone")
}

/**
 * The ID number label is taken from string resources.
 */
@Composable
private fun newCustomerIdNumberLabel() {
    Text(stringResource(Res.string.sales_id_number))
}
