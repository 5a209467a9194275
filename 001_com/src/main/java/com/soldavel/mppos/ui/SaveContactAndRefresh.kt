/*
 * Saves the contact form as a new or edited Contact, then calls refresh and closes the dialog. A
 * save failure returns early and leaves the dialog open.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactBalance
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveContactAndRefresh(
    editing: Contact?, api: ProductApi, name: MutableState<String>, phone: MutableState<String>,
    idNumber: MutableState<String>, type: MutableState<ContactType>, notes: MutableState<String>,
    openingBalance: MutableState<String>, scope: CoroutineScope,
    isLoading: MutableState<Boolean>, selectedTab: MutableState<Int>,
    balances: MutableState<List<ContactBalance>>, isAddingNew: MutableState<Boolean>,
    showContactDialog: MutableState<Contact?>
) {
    runCatching {
        // A null editing means a new contact, so id 0 goes to addContact.
        val id = editing?.id ?: 0
        val idNum = if (idNumber.value.isBlank()) null else idNumber.value
        val contact = Contact(
            id = id, name = name.value, phone = phone.value,
            idNumber = idNum, type = type.value, notes = notes.value,
            openingBalance = openingBalance.value.toFloatOrNull() ?: 0f
        )
        if (editing == null) api.addContact(contact) else api.updateContact(editing.id, contact)
    }.onFailure { return }
    runCatching {
        refresh(scope, isLoading, api, selectedTab, balances)
        // If refresh throws, runCatching swallows it, and these dialog flags stay unchanged.
        isAddingNew.value = false; showContactDialog.value = null
    }
}
