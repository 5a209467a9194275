/*
 * Creates a customer contact on the server from the add-customer dialog fields, selects it,
 * reloads the contact list, and then closes and clears the dialog. Every input and result is a
 * Compose state holder, and any thrown error goes to errorMessage.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.network.ProductApi

suspend fun addQuickSaleCustomer(
    api: ProductApi,
    newCustomerName: MutableState<String>,
    newCustomerPhone: MutableState<String>,
    newCustomerIdNumber: MutableState<String>,
    selectedCustomer: MutableState<Contact?>,
    customerSearchQuery: MutableState<String>,
    contacts: MutableState<List<Contact>>,
    showAddCustomerDialog: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        // A blank id number is sent as null, not as an empty string.
        val newContact = Contact(
            id = 0,
            name = newCustomerName.value,
            phone = newCustomerPhone.value,
            idNumber = newCustomerIdNumber.value.ifBlank { null },
            type = ContactType.CUSTOMER
        )
        val addedContact = api.addContact(newContact)
        selectedCustomer.value = addedContact
        customerSearchQuery.value = addedContact.name
        // Refresh contacts list
        contacts.value = api.getContacts()
        // The dialog closes and clears only after both calls succeed, so a failure keeps the typed
        // values.
        showAddCustomerDialog.value = false
        newCustomerName.value = ""
        newCustomerPhone.value = ""
        newCustomerIdNumber.value = ""
    } catch (e: Throwable) {
        errorMessage.value = e.message
    }
}
