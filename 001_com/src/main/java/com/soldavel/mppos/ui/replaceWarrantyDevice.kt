/*
 * Sends a replacement request for the dialog's device and, on success, loads the new serial's
 * history and clears the dialog; results go back through the passed Compose states.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.DeviceHistory
import com.soldavel.mppos.ReplacementRequest
import com.soldavel.mppos.network.ProductApi

suspend fun replaceWarrantyDevice(
    api: ProductApi,
    isLoading: MutableState<Boolean>,
    showReplaceDialog: MutableState<DeviceHistory?>,
    newSerial1: MutableState<String>,
    newSerial2: MutableState<String?>,
    replacementNotes: MutableState<String>,
    history: MutableState<DeviceHistory?>,
    error: MutableState<String?>
) {
    isLoading.value = true
    try {
        // Requires a device in showReplaceDialog: if it is null, the !! throws and the catch below
        // reports it.
        val repRequest = ReplacementRequest(
            showReplaceDialog.value!!.item.id,
            newSerial1.value.trim(),
            newSerial2.value?.trim(),
            replacementNotes.value
        )

        val success = api.replaceDevice(repRequest)
        // A false result clears nothing, so the dialog keeps its inputs and no error is set.
        if (success) {
            // Refresh the device history for the new serial
            history.value = api.getDeviceHistory(newSerial1.value.trim())
            showReplaceDialog.value = null
            newSerial1.value = ""
            newSerial2.value = null
            replacementNotes.value = ""
        }
    } catch (e: Throwable) {
        error.value = e.message
    } finally {
        // Runs after failures too, so loading never stays on.
        isLoading.value = false
    }
}
