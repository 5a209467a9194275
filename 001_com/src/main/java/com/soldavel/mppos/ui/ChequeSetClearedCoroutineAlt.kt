package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ChequeData
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun ChequeSetClearedCoroutineAlt(
    api: ProductApi,
    id: Int,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    filterType: MutableState<ChequeType?>,
    filterStatus: MutableState<ChequeStatus?>,
    cheques: MutableState<List<ChequeData>>
) {
    // Completes before refresh starts; if it throws, refresh is skipped and the error reaches the
    // calling coroutine.
    api.updateChequeStatus(id, ChequeStatus.CLEARED)

    refresh(
        scope, api, isLoading, filterType, filterStatus, cheques
    )
}
