/*
 * Holds the server connection settings: the address is persisted in Settings under one key and
 * falls back to a platform default, and the API URL is derived from it on a fixed port.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.getDefaultServerAddress
import com.russhwolf.settings.Settings

object NetworkConfig {
    private val settings = Settings()
    private const val SERVER_ADDRESS_KEY = "server_address"
    
    // Get platform-specific default server address
    private val DEFAULT_ADDRESS = getDefaultServerAddress()
    private const val DEFAULT_PORT = "8081"

    var serverAddress: String
        get() = settings.getString(SERVER_ADDRESS_KEY, DEFAULT_ADDRESS)
        set(value) {
            settings.putString(SERVER_ADDRESS_KEY, value)
        }

    val baseUrl: String
        get() = "http://$serverAddress:$DEFAULT_PORT/api"

    var isDemoMode: Boolean = false
}
