/*
 * Renders one status filter chip per lazy-list index. The chip is marked selected when its status
 * equals the shared filter value, and clicks go to a remembered action that works on that same
 * state.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.soldavel.mppos.MaintenanceStatus

class StatusItemContent(
    private val items: List<*>,
    private val selectedStatusFilter: MutableState<MaintenanceStatus?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val status = items[index] as MaintenanceStatus
        val selected = selectedStatusFilter.value == status
        StatusChip(
            text = statusName(status),
            selected = selected,
            onClick = remember(status) {
                SelectStatusFilterAction(status, selectedStatusFilter)
            }
        )
    }
}
