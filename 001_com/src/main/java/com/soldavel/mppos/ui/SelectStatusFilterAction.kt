/*
 * Click handler that stores its fixed status, null included, in the shared filter state each time
 * it runs.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.MaintenanceStatus

internal class SelectStatusFilterAction(
    private val status: MaintenanceStatus?,
    private val selectedStatusFilter: MutableState<MaintenanceStatus?>,
) : () -> Unit {
    override fun invoke() {
        selectedStatusFilter.value = status
    }
}
