/*
 * Runs a server search on the network and writes the results into Compose state: progress text
 * while it runs, then the found address or a not-found text, and finally clears the discovering
 * flag.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.NetworkConfig
import com.soldavel.mppos.network.NetworkDiscovery

suspend fun discoverServerAndUpdate(
    serverFoundPrefix: String,
    serverNotFoundText: String,
    discoveryStatus: MutableState<String>,
    serverAddress: MutableState<String>,
    isDiscovering: MutableState<Boolean>
) {
    val found = NetworkDiscovery.discoverServer {
        discoveryStatus.value = it
    }
    if (found != null) {
        serverAddress.value = found
        // The address goes to the shared NetworkConfig as well, not only to the on-screen field.
        NetworkConfig.serverAddress = found
        discoveryStatus.value = "$serverFoundPrefix: $found"
    } else {
        discoveryStatus.value = serverNotFoundText
    }
    isDiscovering.value = false
}
