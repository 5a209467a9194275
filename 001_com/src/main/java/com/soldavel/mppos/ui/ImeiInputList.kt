/*
 * Collects IMEI values from typing, a hardware key Enter, the keyboard's Done action or the
 * scanner button, and shows the groups already added as chips. Only the text being typed is held
 * here; the list itself belongs to the caller, which receives each new value through onAddImei and
 * passes the resulting groups back in as imeiGroups. Tapping a chip hands that group to
 * onRemoveGroup.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Merge
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soldavel.mppos.BarcodeScannerButton
import com.soldavel.mppos.ImeiGroup
import com.soldavel.mppos.ScanMode

@Composable
fun ImeiInputList(
    imeiGroups: List<ImeiGroup>,
    onAddImei: (String) -> Unit,
    onRemoveGroup: (ImeiGroup) -> Unit,
    modifier: Modifier = Modifier
) {
    // Kept with remember, not rememberSaveable, so the half-typed value is lost when the activity
    // is recreated.
    var currentImei by remember { mutableStateOf("") }
    // Shared by the Enter key handler and the Done action. It trims the text and ignores blank
    // input, so pressing Enter on an empty field does nothing. The field is cleared only after a
    // nonblank value has been passed on.
    val tryAdd = {
        val t = currentImei.trim()
        if (t.isNotBlank()) { onAddImei(t); currentImei = "" }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The preview handler returns true only for an Enter release, which consumes that
            // event; every other key passes through to the field unchanged.
            OutlinedTextField(
                value = currentImei,
                onValueChange = { currentImei = it.replace("\n", "").trim() },
                modifier = Modifier
                    .weight(1f)
                    .onPreviewKeyEvent {
                        // Hardware scanners finish with Enter; add the IMEI on key release
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) { tryAdd(); true } else false
                    },
                label = { Text("IMEI") },
                leadingIcon = { Icon(Icons.Default.PhoneAndroid, contentDescription = null) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { tryAdd() }),
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
            // Scanned values go straight to onAddImei and never pass through currentImei, so any
            // partly typed text stays in the field. The callback returns true only when the
            // trimmed scan is nonblank.
            BarcodeScannerButton(ScanMode.IMEI, imeiGroups.size, { sn ->
                val t = sn.trim()
                if (t.isNotBlank()) { onAddImei(t); true } else false
            })
        }
        // Leaving the chip row out when the list is empty stops the Column's 8dp spacing from
        // adding a gap below the input row.
        if (imeiGroups.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Every chip also works as a remove control: a tap sends its group to
                // onRemoveGroup, and this code asks for no confirmation.
                imeiGroups.forEach { group ->
                    SuggestionChip(
                        onClick = { onRemoveGroup(group) },
                        label = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A group with a second IMEI shows both numbers stacked beside a
                                // merge icon. Its container also gets a 20% primaryContainer tint,
                                // which is chosen by the same null check further down.
                                if (group.imei2 != null) {
                                    Icon(Icons.Default.Merge, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Column {
                                        Text(group.imei1, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                        Text(group.imei2, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
                                    }
                                } else {
                                    Text(group.imei1)
                                }
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = if (group.imei2 != null) SuggestionChipDefaults.suggestionChipColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)) else SuggestionChipDefaults.suggestionChipColors()
                    )
                }
            }
        }
    }
}
