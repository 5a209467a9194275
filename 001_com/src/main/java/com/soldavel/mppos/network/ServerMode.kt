package com.soldavel.mppos.network

/**
 * Persisted by name in NetworkConfig, so renaming a constant makes stored choices read back as
 * LOCAL.
 */
enum class ServerMode {
    LOCAL,   // Connect to local server (LAN/WiFi)
    CLOUD    // Connect to cloud server (Internet)
}
