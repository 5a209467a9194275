/*
 * Asks the system API to apply a server update, shows its result or failure text in the message
 * state, then clears the updating flag.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.SystemApi

internal suspend fun applyServerUpdate(
    systemApi: SystemApi,
    updateMessage: MutableState<String?>,
    isUpdating: MutableState<Boolean>
) {
    try {
        val res = systemApi.applyUpdate()
        updateMessage.value  = res.message
    } catch (e: Exception) {
        updateMessage.value  = "فشل التحديث: ${ e.message}"
    }
    isUpdating.value = false
}
