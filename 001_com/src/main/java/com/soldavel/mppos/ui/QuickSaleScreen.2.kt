package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.isImeiPair

// Puts a scanned IMEI into the first slot, or into the second slot when it pairs with the first.
private fun handleImeiScanned(imei1: MutableState<String>, imei2: MutableState<String?>, scanned: String) {
    // Trimming keeps stray whitespace from a scan out of the stored value and out of the pairing
    // check.
    val cleaned = scanned.trim()
    when {
        // An empty first slot always takes the scan, leaving the second slot as it is.
        imei1.value.isEmpty() -> {
            imei1.value = cleaned
        }

        // The second slot is only filled while it is null and the scan pairs with the first IMEI.
        imei2.value == null && isImeiPair(imei1.value, cleaned) -> {
            imei2.value = cleaned
        }

        else -> {
            // The second IMEI is already set or the scan does not pair with the first,
            // so treat the newly scanned value as a fresh primary IMEI.
            imei1.value = cleaned
            // Clearing the second slot stops an older pair from staying attached to the new
            // primary IMEI.
            imei2.value = null
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickSaleTopBar(onBack: () -> Unit) {
    TopAppBar(
        title = { Text("معاملهٔ فروش سریع") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips in right-to-left layouts, so it points the right
                // way there.
                Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "بازگشت")
            }
        }
    )
}

@Composable
private fun QuickSaleErrorText(errorMessage: String) {
    Text(
        text = errorMessage,
        color = MaterialTheme.colorScheme.onErrorContainer,
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun QuickSaleSuccessRow(successMessage: String) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon has no description because the text beside it carries the message.
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            tint = androidx.compose.ui.graphics.Color(0xFF4CAF50)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            successMessage,
            color = androidx.compose.ui.graphics.Color(0xFF2E7D32),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
