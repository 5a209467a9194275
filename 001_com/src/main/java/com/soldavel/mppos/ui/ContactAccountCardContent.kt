/*
 * Renders one contact's account entry inside a card's column, with the name, phone and optional id
 * number on the left and action buttons, a debt-or-balance label and the amount on the right. The
 * three state holders are owned by the caller. This code reads selectedTab, and the phone button
 * writes the item's contact into showContactDialog. The voucher button's click handler is built
 * from showVoucherDialogFor.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactBalance

import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.accounts_balance_label
import fenriria.app.shared.generated.resources.accounts_debt_label
import fenriria.app.shared.generated.resources.accounts_no_phone
import fenriria.app.shared.generated.resources.sales_id_number

import org.jetbrains.compose.resources.stringResource

/**
 * The ColumnScope receiver means this must be called from inside a Column. It emits a single Row
 * and returns nothing.
 */
@Composable
internal fun ColumnScope.ContactAccountCardContent(
    item: ContactBalance,
    showVoucherDialogFor: MutableState<ContactBalance?>,
    selectedTab: MutableState<Int>,
    showContactDialog: MutableState<Contact?>
) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives this text block whatever width is left after the right-hand column is
        // measured, so long names squeeze this side rather than the buttons.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.contact.name,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // A null phone falls back to the localized no-phone string, so the second line is
            // never blank.
            Text(
                item.contact.phone ?: stringResource(Res.string.accounts_no_phone),
                style = MaterialTheme.typography.bodySmall
            )
            // When idNumber is null this line is skipped, so the left block shows two or three
            // lines.
            if (item.contact.idNumber != null) Text(
                "${stringResource(Res.string.sales_id_number)}: ${item.contact.idNumber}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Because of remember(item), the click handler is rebuilt only when item changes,
                // not on every recomposition.
                Button(
                    onClick = remember(item) { ContactVoucherDialogOpen(item, showVoucherDialogFor) },
                    modifier = Modifier.padding(end = 4.dp),
                    contentPadding = ButtonDefaults.ContentPadding
                ) { ContactBalanceButtonContent(selectedTab) }
                // Opening the contact dialog only assigns item.contact to the shared state, and
                // the caller decides how to show and clear it.
                IconButton(
                    onClick = remember(item) { { showContactDialog.value = item.contact } },
                    modifier = Modifier.size(32.dp)
                ) { PhoneControlIcon() }
                // Tab 0 lists debts, any other tab lists balances
                Text(
                    if (selectedTab.value == 0)
                        stringResource(Res.string.accounts_debt_label)
                    else stringResource(Res.string.accounts_balance_label),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Any positive balance uses the error colour, while zero or negative uses primary. For
            // example, 12.5f shows "12.5 $" in error colour and 0f shows "0.0 $" in primary.
            Text(
                "${item.balance} $",
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleLarge,
                color = if (item.balance > 0f) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            )
        }
    }
}
