package com.soldavel.mppos.ui

suspend fun discoverServerAndUpdate(
    serverFoundPrefix: String,
    serverNotFoundText: String,
    discoveryStatus: androidx.compose.runtime.MutableState<String>,
    serverAddress: androidx.compose.runtime.MutableState<String>,
    isDiscovering: androidx.compose.runtime.MutableState<Boolean>
) {
    val found = com.soldavel.mppos.network.NetworkDiscovery.discoverServer {
        discoveryStatus.value = it
    }
    if (found != null) {
        serverAddress.value = found
        com.soldavel.mppos.network.NetworkConfig.serverAddress = found
        discoveryStatus.value = "$serverFoundPrefix: $found"
    } else {
        discoveryStatus.value = serverNotFoundText
    }
    isDiscovering.value = false
}
