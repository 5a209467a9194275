/*
 * Saves an expense through the API, reloads the list from the server, then closes the dialog.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.Expense
import com.soldavel.mppos.network.ExpenseApi

suspend fun addExpenseAndRefresh(
    api: ExpenseApi,
    expense: Expense,
    expenses: MutableState<List<Expense>>,
    showAddDialog: MutableState<Boolean>
) {
    // Any failure leaves the dialog open and is only printed.
    try {
        api.addExpense(expense)
        expenses.value = api.getExpenses() // Fetch fresh list from server
        showAddDialog.value = false
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
