package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.DeviceHistory
import com.soldavel.mppos.network.ProductApi

suspend fun runWarrantySearchSecondary(
    api: ProductApi,
    strNotFound: String,
    serialInput: MutableState<String>,
    history: MutableState<DeviceHistory?>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // The serial is captured here once; later typing into the field cannot change what this search
    // sends.
    val serialToSearch = serialInput.value

    performSearch(
        serial = serialToSearch,
        api = api,
        onSuccess = { history.value = it },
        onError = { error.value = it },
        setLoading = { isLoading.value = it },
        strNotFound = strNotFound
    )
}
