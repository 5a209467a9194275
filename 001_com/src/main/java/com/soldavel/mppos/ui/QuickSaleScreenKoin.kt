/*
 * Records a quick sale. The cashier picks an optional customer, enters a selling price and the
 * amount received, chooses a payment method and submits. All form state is remembered Compose
 * state inside QuickSaleScreen. The submit button copies that state, launches db.quickSale in the
 * screen's coroutine scope and resets the form at once. Whether a customer is selected changes the
 * behaviour: without one, price edits are mirrored into the received field and a shortage check
 * runs. The add-customer dialog saves through the injected DashboardViewModel and then emits a
 * message on its uiMessage.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.action_done
import fenriria.app.shared.generated.resources.payment_bank
import fenriria.app.shared.generated.resources.payment_cash
import fenriria.app.shared.generated.resources.payment_electronic_bank
import fenriria.app.shared.generated.resources.payment_other
import fenriria.app.shared.generated.resources.quick_sale_amount_received
import fenriria.app.shared.generated.resources.quick_sale_customer_name
import fenriria.app.shared.generated.resources.quick_sale_selling_price
import fenriria.app.shared.generated.resources.quick_sale_sell_to
import fenriria.app.shared.generated.resources.quick_sale_shortage
import fenriria.app.shared.generated.resources.quick_sale_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/**
 * The view model defaults to one resolved through koinViewModel, and a caller can pass its own
 * instance. The view model is used only by the add-customer dialog.
 */
@Composable
fun QuickSaleScreen(
    navController: NavController,
    viewModel: DashboardViewModel = koinViewModel()
) {
    // The version name starts empty and is filled once when the screen enters composition. It is
    // not loaded again on recomposition.
    var navVersionName by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { navVersionName = getVersionName() }

    // This scope is tied to the composition. Coroutines launched from it, both the sale and the
    // contact save, are cancelled when QuickSaleScreen leaves composition.
    val scope = rememberCoroutineScope()
    // The source list for the customer suggestions. It starts empty.
    var contacts by remember { mutableStateOf(emptyList<Contact>()) }
    // Null means a sale with no customer. This one value decides whether price edits are mirrored
    // and whether the shortage check runs. It also decides what customer id and name are
    // submitted.
    var selectedCustomer by remember { mutableStateOf<Contact?>(null) }
    // The search text is kept apart from the selection. Typing only changes this text, so a
    // selected customer stays selected until onClear runs or the sale is submitted.
    var customerSearchQuery by remember { mutableStateOf("") }
    // The expanded state of the suggestion list is owned here and passed down, so the field only
    // reports changes through onExpandedChange.
    var isCustomerSuggestionsExpanded by remember { mutableStateOf(false) }
    // Both amounts are kept as the raw typed strings, so partial input such as "12." stays as
    // typed. They are parsed only for the shortage check, the max button and submission.
    var sellingPrice by remember { mutableStateOf("") }
    var amountReceived by remember { mutableStateOf("") }
    // The stored value is a fixed English key, not the translated chip label. Each chip compares
    // against the same literal it sets, and that literal is what gets passed as the payment
    // method.
    var paymentMethod by remember { mutableStateOf("Cash") }
    // When true, the add-customer dialog below is shown. It is set by the search field's add
    // button and cleared on dismiss or after a save.
    var showAddCustomerDialog by remember { mutableStateOf(false) }

    // The top bar's back action pops the navigation back stack. The bar also shows the loaded
    // version name.
    Scaffold(
        topBar = {
            DashboardTopAppBar(
                title = stringResource(Res.string.quick_sale_title),
                onNavigateBack = { navController.popBackStack() },
                navVersionName = navVersionName
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Customer, both amounts and the payment method share one card. The submit button sits
            // below it in the outer column.
            POSCard {
                // The inner column adds 16 dp padding and 12 dp gaps between the customer, amounts
                // and payment sections.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // ── Customer ──
                    POSSectionHeader(Icons.Default.Person, stringResource(Res.string.quick_sale_sell_to))
                    // Suggestions keep only contacts of type CUSTOMER or BOTH. Picking one copies
                    // its name into the query, and clearing resets both the selection and the
                    // text.
                    ContactSearchField(
                        query = customerSearchQuery,
                        onQueryChange = { customerSearchQuery = it },
                        selectedContact = selectedCustomer,
                        onContactSelected = {
                            selectedCustomer = it
                            customerSearchQuery = it.name
                        },
                        suggestions = contacts.filter { it.type == ContactType.CUSTOMER || it.type == ContactType.BOTH },
                        expanded = isCustomerSuggestionsExpanded,
                        onExpandedChange = { expanded ->
                            isCustomerSuggestionsExpanded = expanded
                        },
                        label = stringResource(Res.string.quick_sale_customer_name),
                        onClear = {
                            selectedCustomer = null
                            customerSearchQuery = ""
                        },
                        showAddButton = true,
                        onAddCustomer = { showAddCustomerDialog = true }
                    )

                    // ── Selling Price & Amount Received ──
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both amount fields take weight 1f, so they split the row width equally.
                        // The decimal keyboard only suggests numbers, and any text is still
                        // accepted.
                        OutlinedTextField(
                            value = sellingPrice,
                            onValueChange = { value ->
                                sellingPrice = value
                                // Auto-sync the received money field for cash sales.
                                if (selectedCustomer == null) {
                                    // Without a customer, every price edit copies the price into
                                    // the received field, so a plain sale starts with no shortage.
                                    // Any hand edit to the received field is overwritten by the
                                    // next price change.
                                    amountReceived = value
                                }
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(Res.string.quick_sale_selling_price)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp)
                        )
                        // Only warn about shortage if it's a Cash sale.
                        val isShortage = if (selectedCustomer == null) {
                            // Text that does not parse as a number counts as 0 here. That includes
                            // a comma decimal such as "1,5", so a field like that never shows a
                            // shortage on its own.
                            val ar = amountReceived.toFloatOrNull() ?: 0f
                            // Both sides are parsed the same way. With price "20" and an empty
                            // received field, 0 < 19.99, so the shortage is shown. With both
                            // fields empty, both values are 0 and there is no warning.
                            val sp = sellingPrice.toFloatOrNull() ?: 0f
                            // A shortage shows only when the received amount is more than 0.01
                            // below the price. With a price of 10, a received amount of 9.995
                            // passes but 9.98 is flagged. The check runs only when no customer is
                            // selected, whatever payment chip is chosen.
                            ar < sp - 0.01f
                        } else false

                        // This field is also filled from the selling price whenever no customer is
                        // selected.
                        OutlinedTextField(
                            value = amountReceived,
                            onValueChange = {
                                amountReceived = it
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(Res.string.quick_sale_amount_received)) },
                            trailingIcon = {
                                IconButton(onClick = {
                                    // Set the maximum amount to the selling price, 
                                    // or a static ceiling if selling price is missing.
                                    val sp = sellingPrice.toFloatOrNull() ?: 0f
                                    val newMax = if (sp > 0f) sp.toString() else "1000000"
                                    amountReceived = newMax
                                }) {
                                    // With a price of "10", a tap sets the field to "10.0", the
                                    // Float string form of the price. With an empty, zero or
                                    // unparseable price it sets "1000000".
                                    Icon(
                                        Icons.Default.Money,
                                        contentDescription = "Max Amount Received",
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                }
                            },
                            supportingText = {
                                if (isShortage) {
                                    // The shortage text shows under the received field only while
                                    // isShortage is true. It uses the same condition that turns
                                    // the field to its error state.
                                    Text(
                                        stringResource(Res.string.quick_sale_shortage),
                                        color = MaterialTheme.colorScheme.error
                                    )
                                }
                            },
                            isError = isShortage,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp),
                            colors = if (isShortage) {
                                // Error border and label colours are applied only while there is a
                                // shortage. Otherwise the default colours are used.
                                OutlinedTextFieldDefaults.colors(
                                    errorBorderColor = MaterialTheme.colorScheme.error,
                                    errorLabelColor = MaterialTheme.colorScheme.error
                                )
                            } else OutlinedTextFieldDefaults.colors()
                        )
                    }

                    // ── Payment Method ──
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Cash is the default chip, and it is selected again after every completed
                        // sale.
                        FilterChip(
                            selected = paymentMethod == "Cash",
                            onClick = { paymentMethod = "Cash" },
                            label = { Text(stringResource(Res.string.payment_cash)) },
                            shape = RoundedCornerShape(16.dp)
                        )
                        // Each chip is selected by exact string equality with paymentMethod. The
                        // literal it compares against must stay identical to the one it sets, or
                        // the chip never highlights.
                        FilterChip(
                            selected = paymentMethod == "Bank",
                            onClick = { paymentMethod = "Bank" },
                            label = { Text(stringResource(Res.string.payment_bank)) },
                            shape = RoundedCornerShape(16.dp)
                        )
                        // The key has a space in it, "Electronic Bank", and that exact string is
                        // what gets submitted as the payment method.
                        FilterChip(
                            selected = paymentMethod == "Electronic Bank",
                            onClick = { paymentMethod = "Electronic Bank" },
                            label = { Text(stringResource(Res.string.payment_electronic_bank)) },
                            shape = RoundedCornerShape(16.dp)
                        )
                        // Other is the last of four exclusive choices. Tapping any chip replaces
                        // the stored key, so exactly one chip is selected.
                        FilterChip(
                            selected = paymentMethod == "Other",
                            onClick = { paymentMethod = "Other" },
                            label = { Text(stringResource(Res.string.payment_other)) },
                            shape = RoundedCornerShape(16.dp)
                        )
                    }

                }
            }
            
            // After a tap the form goes back to its defaults: empty amounts, no customer, an empty
            // search and Cash. The add-customer dialog state is left as it is.
            androidx.compose.material3.Button(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                    contentColor = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary
                ),
                shape = RoundedCornerShape(24.dp),
                onClick = {
                    // The form is read before the reset below, which runs before the launched
                    // coroutine does.
                    val price = sellingPrice.toDoubleOrNull() ?: 0.0
                    val received = amountReceived.toDoubleOrNull() ?: 0.0
                    val customer = selectedCustomer
                    val method = paymentMethod
                    scope.launch {
                        // An empty or unparseable amount is sent as 0.0. With no customer
                        // selected, the id is 0 and the name is "Cash Sale".
                        db.quickSale(
                            sellingPrice = price,
                            amountReceived = received,
                            customerId = customer?.id ?: 0L,
                            customerName = customer?.name ?: "Cash Sale",
                            paymentMethod = method
                        )
                    }
                    sellingPrice = ""
                    amountReceived = ""
                    selectedCustomer = null
                    customerSearchQuery = ""
                    paymentMethod = "Cash"
                }
            ) {
                // The button content is a check icon, an 8 dp gap and the localized done label.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description because the done label beside it carries
                    // the meaning.
                    Icon(Icons.Default.Check, null, Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    // The label uses titleLarge, which makes it larger than the other text on the
                    // form to match the 56 dp button height.
                    Text(stringResource(Res.string.action_done), style = MaterialTheme.typography.titleLarge)
                }
            }

            // Leaves a 16 dp gap below the submit button, on top of the column's own spacing.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // The dialog sits outside the Scaffold, so it is drawn over the whole screen rather than
    // inside the padded column.
    if (showAddCustomerDialog) {
        // isCustomerOnly is passed as true. The six values the dialog confirms are forwarded in
        // the same order to viewModel.saveContact. The saved contact is not written into
        // selectedCustomer or contacts here.
        AddContactDialog(
            isCustomerOnly = true,
            onDismiss = { showAddCustomerDialog = false },
            onConfirm = { name, type, phone, email, address, opening ->
                scope.launch {
                    // The dialog closes only after the save returns. If saveContact throws, the
                    // dialog stays open and no message is emitted.
                    viewModel.saveContact(name, type, phone, email, address, opening)
                    showAddCustomerDialog = false
                    // This message is sent only after a successful save and the close request.
                    viewModel.uiMessage.emit("Customer added successfully")
                }
            }
        )
    }
}
