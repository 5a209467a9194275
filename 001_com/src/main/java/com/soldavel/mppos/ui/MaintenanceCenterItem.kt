/*
 * Draws one maintenance center as a row of a lazy list, looking it up by index in the list the
 * class holds. Invoking the class reads that entry, shows its name in bold and, below it, its
 * phone when there is one, with a delete button on the other side that hands the center's id to
 * the delete callback.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.MaintenanceCenter

// Row for one maintenance center: name, optional phone and a delete button.
class MaintenanceCenterItem(
    private val items: List<MaintenanceCenter>,
    private val onDeleteCenter: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val center = items[index]
        // SpaceBetween keeps the text column at the start and the delete button at the end.
        Row(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text(text = center.name, fontWeight = FontWeight.Bold)
                // A null, empty or blank phone shows no second line.
                center.phone?.takeIf { it.isNotBlank() }?.let { phone ->
                    Text(text = phone, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The callback gets the center's id, not its position in the list.
            IconButton(onClick = { onDeleteCenter(center.id) }) {
                Icon(Icons.Default.Delete, contentDescription = "حذف مرکز")
            }
        }
    }
}
