/*
 * Holds the save button of an add-customer dialog. Each press launches a coroutine in the caller's
 * scope. That coroutine sends api.createContact a contact built from the typed name, phone and ID
 * number. All state belongs to the caller as MutableState and is only written here. On success the
 * returned FullName becomes the selected customer, the search text and a new contacts entry, the
 * dialog flag turns off and any error clears. On failure only errorMessage changes.
 * saveCustomerLabel supplies the button's text.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Controls of the add-customer dialog: a save button that creates the contact
// in a coroutine, a cancel button that hides the dialog, and the column of three
// text fields for the new customer's name, phone and ID number.
@Composable
private fun SaveCustomerButton(
    scope: CoroutineScope,
    api: ProductApi,
    newCustomerName: MutableState<String>,
    newCustomerPhone: MutableState<String>,
    newCustomerIdNumber: MutableState<String>,
    selectedCustomer: MutableState<String?>,
    customerSearchQuery: MutableState<String>,
    contacts: MutableState<List<String>>,
    showAddCustomerDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
        Button(
            onClick = {
                scope.launch {
                    // Each press starts its own request. Address, IdCode and legal ID go out
                    // empty, and the single phone field fills both PhoneNumber and CellPhone.
                    val result = api.createContact(
                        ApiContact(
                            IdCode = "",
                            Name = newCustomerName.value,
                            AddressLine = "",
                            PhoneNumber = newCustomerPhone.value,
                            CellPhone = newCustomerPhone.value,
                            CodeMelli = newCustomerIdNumber.value,
                            LegalIdentificationNumber = ""
                        )
                    )
                    // The dialog closes only on success. On failure it stays open with the typed
                    // values kept, so the user can retry.
                    if (result.Success) {
                        // The server's FullName is used rather than the typed name, so the
                        // selection matches what the contact list stores.
                        selectedCustomer.value = result.FullName
                        // The search field gets the same name, so its text matches the customer
                        // just selected.
                        customerSearchQuery.value = result.FullName
                        // Assigning a new list is what MutableState observes. A name already in
                        // the list is appended again.
                        contacts.value = contacts.value + result.FullName
                        // Hiding the dialog comes after the three writes above, so the caller sees
                        // the new customer before the dialog goes away.
                        showAddCustomerDialog.value = false
                        // Clearing errorMessage removes a message left over from an earlier failed
                        // attempt in the same dialog.
                        errorMessage.value = null
                    } else {
                        // A fixed fallback text is shown when the server gives no message.
                        errorMessage.value = result.Message ?: "خطا در ساخت مخاطب"
                    }
                }
            }
        ) { saveCustomerLabel() }
}

/**
 * The label is a fixed literal string rather than a resource lookup.
 */
@Composable
private fun saveCustomerLabel() {
    Text("ذخیره")
}
