/*
 * Asks the system API whether a server update exists, stores the returned info and a status
 * message, then clears the checking flag.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.UpdateInfo
import com.soldavel.mppos.network.SystemApi

internal suspend fun checkServerUpdate(
    systemApi: SystemApi,
    updateInfo: MutableState<UpdateInfo?>,
    updateMessage: MutableState<String?>,
    isChecking: MutableState<Boolean>
) {
    try {
        val info = systemApi.checkUpdate()
        updateInfo.value = info
        // The message depends on hasUpdate, and names latestVersion when an update exists.
        updateMessage.value  = if (info.hasUpdate) "يتوفر تحديث جديد: ${info.latestVersion}" else "السيرفر محدّث لأحدث إصدار"
    } catch (e: Exception) {
        updateMessage.value  = "فشل فحص التحديثات: ${ e.message}"
    }
    isChecking.value = false
}
