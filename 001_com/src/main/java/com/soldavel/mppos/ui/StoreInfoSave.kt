/*
 * Builds a StoreInfo from the form's state values and submits it through the product API, setting
 * the saving flag around the request and going back only on success.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.network.ProductApi

internal suspend fun saveStoreInfo(
    api: ProductApi,
    onBack: () -> Unit,
    isSaving: MutableState<Boolean>,
    name: MutableState<String>,
    phone: MutableState<String>,
    address: MutableState<String>,
    email: MutableState<String>,
    logoUrl: MutableState<String>,
    notes: MutableState<String>,
    cloudUser: MutableState<String>,
    cloudPass: MutableState<String>,
    allowNegativeStock: MutableState<Boolean>
) {
    isSaving.value = true
    try {
        val info = StoreInfo(
            name = name.value,
            phone = phone.value,
            address = address.value,
            email = email.value,
            logoUrl = logoUrl.value,
            notes = notes.value,
            cloudUser = cloudUser.value,
            cloudPass = cloudPass.value,
            allowNegativeStock = allowNegativeStock.value
        )
        val success = api.updateStoreInfo(info)
        // A false result keeps the user on the screen without any message.
        if (success) onBack()
    } catch (e: Throwable) {
        // Failures are only printed; the caller gets no error state, and onBack is not called.
        e.printStackTrace()
    }
    isSaving.value = false
}
