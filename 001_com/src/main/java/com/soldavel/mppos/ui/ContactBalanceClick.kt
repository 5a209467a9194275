/*
 * Click handler for one contact balance: it marks the balance as selected at once, then loads its
 * transactions in a coroutine and shows the transactions view only if loading succeeds.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ContactBalance
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ContactBalanceClick(
    private val item: ContactBalance,
    private val scope: CoroutineScope,
    private val selectedBalance: MutableState<ContactBalance?>,
    private val api: ProductApi,
    private val transactions: MutableState<List<FinancialTransaction>>,
    private val showTransactions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set before the launch, so the selection changes even if the fetch later fails.
        selectedBalance.value = item
        scope.launch {
            try {
                transactions.value = api.getContactTransactions(item.contact.id)
                // Reached only when the fetch returns without throwing.
                showTransactions.value = true
            } catch (e: Exception) {
                // On failure the transactions view simply stays closed
            }
        }
    }
}
