/*
 * Stores connection settings in a key-value Settings store and builds the HTTP base URL from them.
 * Each property reads or writes its key on every access and falls back to a default when the key
 * is absent, so changes apply on the next read. baseUrl chooses the local address or the cloud
 * address according to serverMode.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.getDefaultServerAddress
import com.russhwolf.settings.Settings

object NetworkConfig {
    private val settings = Settings()
    
    private const val SERVER_ADDRESS_KEY = "server_address"
    private const val TENANT_ID_KEY = "tenant_id"
    private const val SERVER_MODE_KEY = "server_mode"
    private const val CLOUD_ADDRESS_KEY = "cloud_address"
    
    // Default values
    private val DEFAULT_ADDRESS = getDefaultServerAddress()
    private const val DEFAULT_PORT = "8081"
    
    // Cloud server host and sign-up page
    const val CLOUD_SERVER_HOST = "cloud-api.example"
    const val CLOUD_SIGNUP_URL = "https://portal.example/register"

    var serverMode: ServerMode
        get() {
            val modeStr = settings.getString(SERVER_MODE_KEY, ServerMode.LOCAL.name)
            // A stored string that matches no ServerMode name makes valueOf throw, and the getter
            // then falls back to LOCAL.
            return try { ServerMode.valueOf(modeStr) } catch (e: Exception) { ServerMode.LOCAL }
        }
        set(value) = settings.putString(SERVER_MODE_KEY, value.name)

    var serverAddress: String
        get() = settings.getString(SERVER_ADDRESS_KEY, DEFAULT_ADDRESS)
        set(value) = settings.putString(SERVER_ADDRESS_KEY, value)
        
    /** Where the cloud service is reached (e.g. the stand-in in stubs/cloud). */
    var cloudAddress: String
        get() = settings.getString(CLOUD_ADDRESS_KEY, "https://$CLOUD_SERVER_HOST")
        set(value) = settings.putString(CLOUD_ADDRESS_KEY, value)

    var tenantId: String
        get() = settings.getString(TENANT_ID_KEY, "default")
        set(value) = settings.putString(TENANT_ID_KEY, value)

    val baseUrl: String
        get() = when (serverMode) {
            ServerMode.LOCAL -> "http://$serverAddress:$DEFAULT_PORT/api"
            ServerMode.CLOUD -> "$cloudAddress/api"
        }
}
