/*
 * Sends the trimmed activation key to the product API and shows the outcome in Compose state owned
 * by the caller: on success it reloads the license status, and on failure it adds an error message
 * to the current status.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.LicenseStatus
import com.soldavel.mppos.network.ProductApi

internal suspend fun activateLicense(
    api: ProductApi,
    onActivated: () -> Unit,
    activationKeyInput: MutableState<String>,
    status: MutableState<LicenseStatus?>,
    showRenewalField: MutableState<Boolean>,
    isActivating: MutableState<Boolean>
) {
    try {
        val key = activationKeyInput.value.trim()
        val success = api.activateSystem(key)
        if (success) {
            val newStatus = api.getLicenseStatus()
            status.value = newStatus
            activationKeyInput.value = ""
            showRenewalField.value = false
            onActivated()
        } else {
            val oldStatus = status.value
            // If no status was loaded yet, the copy yields null and the rejection message is not
            // shown.
            status.value = oldStatus?.copy(message = "Server rejected key: Invalid ID or Format")
        }
    } catch (e: Throwable) {
        val oldStatus = status.value
        status.value = oldStatus?.copy(message = "Connection Error: ${e.message}")
    }
    // Cleared after either outcome; this function never sets the flag to true itself.
    isActivating.value = false
}
