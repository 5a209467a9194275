/*
 * Marks one cheque as bounced through the API, then hands the same loading flag, filter states and
 * cheque list to refresh.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ChequeData
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun ChequeSetBouncedCoroutine(
    api: ProductApi,
    id: Int,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    filterType: MutableState<ChequeType?>,
    filterStatus: MutableState<ChequeStatus?>,
    cheques: MutableState<List<ChequeData>>
) {
    api.updateChequeStatus(id, ChequeStatus.BOUNCED)

    // Reached only after updateChequeStatus returns, so an exception thrown there skips refresh.
    refresh(
        scope, api, isLoading, filterType, filterStatus, cheques
    )
}
