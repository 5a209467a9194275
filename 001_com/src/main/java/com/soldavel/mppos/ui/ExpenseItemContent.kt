/*
 * Renders one lazy-list row as an expense item with a delete action that removes the expense on
 * the server and then reloads the shared list from the server.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.soldavel.mppos.Expense
import com.soldavel.mppos.network.ExpenseApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

open class ExpenseItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val api: ExpenseApi,
    private val expenses: MutableState<List<Expense>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The item at this index must be an Expense, or the cast throws.
        val expense =
                items[index] as Expense
        val onDelete: () -> Unit =
                remember(scope, api, expense) {
                    {
                        scope.launch {
                            try {
                                api.deleteExpense(expense.id)
                                expenses.value =
                                        api.getExpenses()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
        ExpenseItem(expense, onDelete)
    }
}
