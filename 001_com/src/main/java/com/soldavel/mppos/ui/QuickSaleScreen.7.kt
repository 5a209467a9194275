package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.soldavel.mppos.PaymentMethod
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.quick_sale_walk_in_full_pay
import org.jetbrains.compose.resources.stringResource

private fun amountReceivedChanged(
    amountReceived: MutableState<String>,
    value: String,
) {
    writeAmountReceived(amountReceived, value)
}

// Shown only when a selling price exists and the received amount does not match it yet.
@Composable
private fun FillSellingPriceButton(
    amountReceived: MutableState<String>,
    sellingPrice: MutableState<String>,
) {
    // Comparison is on raw strings, so "10" and "10.00" count as different and the button stays
    // visible.
    val differs = readAmountReceived(amountReceived) != readSellingPrice(sellingPrice)
    val hasPrice = readSellingPrice(sellingPrice).isNotEmpty()
    if (differs && hasPrice) {
        // Tapping copies the selling price text unchanged into the received amount.
        IconButton(
            onClick = { writeAmountReceived(amountReceived, readSellingPrice(sellingPrice)) },
            content = {
                Icon(
                    Icons.Default.ArrowForward,
                    contentDescription = null,
                )
            },
        )
    }
}

@Composable
private fun ShortageText(isShortage: Boolean) {
    // Nothing is emitted when there is no shortage, so the message takes no space.
    if (isShortage) {
        Text(
            text = stringResource(Res.string.quick_sale_walk_in_full_pay),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

@Composable
private fun FlowRowScope.PaymentMethodChips(paymentMethod: MutableState<PaymentMethod>) {
    // Chip order is fixed by this list, and a method left out of it never gets a chip. Labels show
    // the enum name as is. A chip is selected only when it equals the current state.
    listOf(PaymentMethod.CASH, PaymentMethod.ELECTRONIC, PaymentMethod.CARD).forEach { method ->
        FilterChip(
            selected = readPaymentMethod(paymentMethod) == method,
            onClick = { writePaymentMethod(paymentMethod, method) },
            label = { Text(method.name) },
            shape = RoundedCornerShape(12.dp),
        )
    }
}
