/*
 * Deletes a center through the API, then reloads the center list. Any exception's message goes
 * into the shared error state.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.network.MaintenanceApi

internal suspend fun deleteCenterAndReload(
    api: MaintenanceApi,
    id: Int,
    centers: MutableState<List<MaintenanceCenter>>,
    errorMessage: MutableState<String?>
) {
    try {
        api.deleteCenter(id)
        // Runs only after the delete returned without throwing, so a failed delete leaves the list
        // as it was.
        centers.value = api.getCenters()
    } catch (error: Exception) {
        errorMessage.value = error.message
    }
}
