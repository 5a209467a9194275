/*
 * Runs server discovery and streams progress text into discoveryStatus. A found address goes to
 * both the screen state and NetworkConfig, and then isDiscovering is cleared.
 */
package com.soldavel.mppos.ui

import androidx.compose.runtime.MutableState
import com.soldavel.mppos.network.NetworkConfig
import com.soldavel.mppos.network.NetworkDiscovery

internal suspend fun runServerDiscovery(
    serverFoundPrefix: String,
    serverNotFoundText: String,
    discoveryStatus: MutableState<String>,
    serverAddress: MutableState<String>,
    isDiscovering: MutableState<Boolean>
) {
    val foundAddress = NetworkDiscovery.discoverServer { status ->
        discoveryStatus.value = status
    }
    if (foundAddress != null) {
        serverAddress.value = foundAddress
        // This persists the address through Settings, so later baseUrl reads and socket reconnects
        // use it.
        NetworkConfig.serverAddress = foundAddress
        discoveryStatus.value = "$serverFoundPrefix: $foundAddress"
    } else {
        discoveryStatus.value = serverNotFoundText
    }
    isDiscovering.value = false
}
