/*
 * Reads the add-contact form fields and saves them through the API as a new contact. The returned
 * contact is then appended to the list, selected and put in the search box, and the dialog is
 * closed.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.network.ProductApi

internal suspend fun addNewContact(
    api: ProductApi,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    idNumberState: MutableState<String>,
    typeState: MutableState<ContactType>,
    contactsState: MutableState<List<Contact>>,
    selectedContactState: MutableState<Contact?>,
    contactSearchQueryState: MutableState<String>,
    showAddContactDialogState: MutableState<Boolean>
) {
    val name = nameState.value
    val phone = phoneState.value
    // A blank ID number is sent as null instead of as whitespace.
    val idNumber = idNumberState.value.takeIf { it.isNotBlank() }
    val type = typeState.value
    
    // If this call throws, none of the states below change. The contact returned here, not the
    // request with id 0, is what gets stored and selected.
    val newContact = api.addContact(
        Contact(id = 0, name = name, phone = phone, idNumber = idNumber, type = type)
    )
    contactsState.value = contactsState.value + newContact
    selectedContactState.value = newContact
    contactSearchQueryState.value = newContact.name
    showAddContactDialogState.value = false
}
