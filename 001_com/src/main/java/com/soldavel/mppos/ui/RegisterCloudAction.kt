/*
 * Builds a cloud registration request from Compose form state, sends it through the API and writes
 * the outcome into the shared loading and message states.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.CloudRegisterRequest
import com.soldavel.mppos.network.ProductApi

suspend fun registerCloudAction(
    api: ProductApi,
    errConnectionFmt: String,
    storeName: MutableState<String>,
    username: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    successMessage: MutableState<String>,
    errorMessage: MutableState<String>
) {
    try {
        val request = CloudRegisterRequest(
            storeName = storeName.value,
            username = username.value,
            // A blank phone number is sent as null
            phone = phone.value.ifBlank { null },
            email = email.value.trim(),
            password = password.value
        )
        val res = api.registerCloud(request)
        // Loading is cleared before branching, so both server success and rejection end it.
        isLoading.value = false
        if (res.success) {
            successMessage.value = res.message
        } else {
            errorMessage.value = res.message
        }
    } catch (e: Throwable) {
        isLoading.value = false
        // Any thrown error fills every %s in the format, so "Failed: %s" with "timeout" gives
        // "Failed: timeout"; a null message inserts nothing.
        errorMessage.value = errConnectionFmt.replace("%s", e.message ?: "")
    }
}
