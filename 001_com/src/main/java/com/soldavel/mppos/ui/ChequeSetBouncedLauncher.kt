/*
 * Builds a callback that takes a cheque id and runs ChequeSetBouncedCoroutine for it, with the
 * scope, API and shared states captured once.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ChequeData
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ChequeSetBouncedLauncher(
    scope: CoroutineScope,
    api: ProductApi,
    isLoading: MutableState<Boolean>,
    filterType: MutableState<ChequeType?>,
    filterStatus: MutableState<ChequeStatus?>,
    cheques: MutableState<List<ChequeData>>
): (Int) -> Unit {
    return { id ->
        scope.launch {
            ChequeSetBouncedCoroutine(
                api, id, scope, isLoading, filterType, filterStatus, cheques
            )
        }
    }
}
