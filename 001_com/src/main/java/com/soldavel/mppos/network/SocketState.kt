/*
 * Connection phases that SocketManager publishes through its state flow.
 */
package com.soldavel.mppos.network

enum class SocketState {
    CONNECTED,
    DISCONNECTED,
    CONNECTING
}
