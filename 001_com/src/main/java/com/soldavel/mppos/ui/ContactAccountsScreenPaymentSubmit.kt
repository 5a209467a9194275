/*
 * Submits a payment against one contact's balance: a customer payment or a supplier PAYMENT
 * transaction, chosen by isCustomer. On success it calls refresh, reloads the transaction list if
 * it shows the same contact, and clears showVoucherDialogFor. The isSubmitting flag is set for the
 * whole call.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ContactBalance
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.CustomerPayment
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.SupplierTransaction
import com.soldavel.mppos.TransactionType
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

class ContactAccountsScreenPaymentSubmit(
    private val isCustomer: Boolean,
    private val api: ProductApi,
    private val balanceItem: ContactBalance,
    private val amountVal: Float,
    private val isSubmitting: MutableState<Boolean>,
    private val notes: MutableState<String>,
    private val paymentMethod: MutableState<PaymentMethod>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
    private val balances: MutableState<List<ContactBalance>>,
    private val showTransactions: MutableState<Boolean>,
    private val selectedBalance: MutableState<ContactBalance?>,
    private val transactions: MutableState<List<FinancialTransaction>>,
    private val showVoucherDialogFor: MutableState<ContactBalance?>
) {
    /**
     * Must run in a coroutine because every API call here suspends.
     */
    suspend operator fun invoke() {
        isSubmitting.value = true
        try {
            val success = if (isCustomer) {
                // Blank notes are sent as null rather than as empty text.
                api.addCustomerPayment(CustomerPayment(
                    contactId = balanceItem.contact.id,
                    amount = amountVal,
                    notes = notes.value.ifBlank { null },
                    paymentMethod = paymentMethod.value
                ))
            } else {
                api.addSupplierPayment(SupplierTransaction(
                    supplierId = balanceItem.contact.id,
                    amount = amountVal,
                    type = TransactionType.PAYMENT,
                    notes = notes.value.ifBlank { null },
                    paymentMethod = paymentMethod.value
                ))
            }
            // A false result changes nothing except resetting isSubmitting, so the voucher dialog
            // stays open.
            if (success) {
                refresh(scope, isLoading, api, selectedTab, balances)
                if (showTransactions.value) {
                    // Only the open list for the paid contact is reloaded; a list showing another
                    // contact is left as is.
                    if (selectedBalance.value?.contact?.id == balanceItem.contact.id) {
                        transactions.value = api.getContactTransactions(balanceItem.contact.id)
                        
                        // Tab 0 maps to customers and any other tab index to suppliers.
                        val type = if (selectedTab.value == 0) ContactType.CUSTOMER else ContactType.SUPPLIER
                        val updatedBals = api.getContactBalances(type)
                        // If the contact is missing from the re-fetched balances, find returns
                        // null and the selection is cleared.
                        selectedBalance.value = updatedBals.find { it.contact.id == balanceItem.contact.id }
                    }
                }
                showVoucherDialogFor.value = null
            }
        } catch (e: Throwable) {
            // Any error is only logged, and the dialog stays open.
            e.printStackTrace()
        } finally {
            // Runs after success, failure and exceptions alike, so isSubmitting never stays true
            // once the call ends.
            isSubmitting.value = false
        }
    }
}
