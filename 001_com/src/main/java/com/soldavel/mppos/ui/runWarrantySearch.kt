/*
 * Connects the warranty screen's state holders to performSearch by turning its callbacks into
 * MutableState writes.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.DeviceHistory
import com.soldavel.mppos.network.ProductApi

/**
 * Suspends until the lookup ends and returns nothing. Results arrive only through the caller's
 * state objects.
 */
suspend fun runWarrantySearch(
    api: ProductApi,
    strNotFound: String,
    serialInput: MutableState<String>,
    history: MutableState<DeviceHistory?>,
    error: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // Read once into a val, so edits to the field after this point do not change the serial
    // searched.
    val serialToSearch = serialInput.value

    // Success writes history, and failures write error. isLoading tracks the request from start to
    // finish.
    performSearch(
        serial = serialToSearch,
        api = api,
        onSuccess = { history.value = it },
        onError = { error.value = it },
        setLoading = { isLoading.value = it },
        strNotFound = strNotFound
    )
}
