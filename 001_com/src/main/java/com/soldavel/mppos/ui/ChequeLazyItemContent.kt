/*
 * Renders one row of a lazy cheque list. It casts the item at the index to ChequeData and passes
 * it to ChequeCard with two remembered callbacks. The second is a ChequeSetBouncedAction, which
 * starts a new coroutine in scope on every call.
 */
package com.soldavel.mppos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.soldavel.mppos.ChequeData
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

internal class ChequeLazyItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val api: ProductApi,
    private val isLoading: MutableState<Boolean>,
    private val filterType: MutableState<ChequeType?>,
    private val filterStatus: MutableState<ChequeStatus?>,
    private val cheques: MutableState<List<ChequeData>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Fails with an exception if index is out of range or the item there is null or not
        // ChequeData.
        val cheque = items[index] as ChequeData
        ChequeCard(
            cheque,
            remember(scope, api) {
                // Rebuilt only when scope or api changes.
                ChequeSetClearedLauncher(scope, api, isLoading, filterType, filterStatus, cheques)
            },
            remember(scope, api) {
                // The secondary action marks the cheque whose id ChequeCard passes as bounced.
                ChequeSetBouncedAction(scope, api, isLoading, filterType, filterStatus, cheques)
            }
        )
    }
}
