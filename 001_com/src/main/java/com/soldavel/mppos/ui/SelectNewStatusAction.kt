/*
 * A callable object that fits wherever a () -> Unit click handler is expected. It binds one status
 * to a shared selection state.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.MaintenanceStatus

/**
 * Each call sets selectedStatus to st. It never clears it back to null.
 */
internal class SelectNewStatusAction(
    private val st: MaintenanceStatus,
    private val selectedStatus: MutableState<MaintenanceStatus?>
) : () -> Unit {
    override fun invoke() {
        selectedStatus.value = st
    }
}
