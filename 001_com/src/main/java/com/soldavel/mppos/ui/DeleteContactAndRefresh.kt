/*
 * Deletes the contact by id through the API, then calls refresh with the balances state and closes
 * both the delete confirmation and the contact dialog.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactBalance
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteContactAndRefresh(
    editing: Contact, api: ProductApi, scope: CoroutineScope,
    isLoading: MutableState<Boolean>, selectedTab: MutableState<Int>,
    balances: MutableState<List<ContactBalance>>, showConfirmDelete: MutableState<Boolean>,
    showContactDialog: MutableState<Contact?>
) {
    // If this call throws, the exception leaves the function before refresh runs, so both dialogs
    // stay open.
    api.deleteContact(editing.id)
    refresh(scope, isLoading, api, selectedTab, balances)
    showConfirmDelete.value = false; showContactDialog.value = null
}
