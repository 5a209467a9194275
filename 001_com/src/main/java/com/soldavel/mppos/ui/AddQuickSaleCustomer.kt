package com.soldavel.mppos.ui

import com.soldavel.mppos.network.ProductApi

/**
 * Adds a customer contact and selects it. Any failure leaves the dialog open with its inputs kept.
 */
suspend fun addQuickSaleCustomer(
    api: ProductApi,
    newCustomerName: androidx.compose.runtime.MutableState<String>,
    newCustomerPhone: androidx.compose.runtime.MutableState<String>,
    newCustomerIdNumber: androidx.compose.runtime.MutableState<String>,
    selectedCustomer: androidx.compose.runtime.MutableState<com.soldavel.mppos.Contact?>,
    customerSearchQuery: androidx.compose.runtime.MutableState<String>,
    contacts: androidx.compose.runtime.MutableState<List<com.soldavel.mppos.Contact>>,
    showAddCustomerDialog: androidx.compose.runtime.MutableState<Boolean>,
    errorMessage: androidx.compose.runtime.MutableState<String?>
) {
    try {
        // The selection uses the contact returned by addContact, not this one with id 0.
        val newContact = com.soldavel.mppos.Contact(
            id = 0,
            name = newCustomerName.value,
            phone = newCustomerPhone.value,
            idNumber = newCustomerIdNumber.value.ifBlank { null },
            type = com.soldavel.mppos.ContactType.CUSTOMER
        )
        val addedContact = api.addContact(newContact)
        selectedCustomer.value = addedContact
        customerSearchQuery.value = addedContact.name
        // Refresh contacts list
        contacts.value = api.getContacts()
        // If getContacts fails, the contact is already added and selected but the dialog stays
        // open.
        showAddCustomerDialog.value = false
        newCustomerName.value = ""
        newCustomerPhone.value = ""
        newCustomerIdNumber.value = ""
    } catch (e: Throwable) {
        errorMessage.value = e.message
    }
}
