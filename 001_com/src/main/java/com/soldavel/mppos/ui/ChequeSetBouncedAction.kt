package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.ChequeData
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.network.ProductApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChequeSetBouncedAction(
    private val scope: CoroutineScope,
    private val api: ProductApi,
    private val isLoading: MutableState<Boolean>,
    private val filterType: MutableState<ChequeType?>,
    private val filterStatus: MutableState<ChequeStatus?>,
    private val cheques: MutableState<List<ChequeData>>
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        // Each call starts its own coroutine in scope. Repeated calls are neither queued nor
        // cancelled, so updates can overlap.
        scope.launch {
            ChequeSetBouncedCoroutine(api, id, scope, isLoading, filterType, filterStatus, cheques)
        }
    }
}
