/*
 * Drives SocketManager's shared state from a reconnect loop. The state goes to CONNECTING, then to
 * CONNECTED once the WebSocket opens, and back to DISCONNECTED when the session ends. While the
 * session is open it is published in SocketManager.session, and decoded text frames are emitted to
 * the shared message flow.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.SocketMessage
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.HttpMethod
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json

/**
 * Connects to the server WebSocket while the scope is active and forwards
 * decoded messages. After each session ends or fails, waits 5 seconds and reconnects.
 */
internal suspend fun CoroutineScope.runSocketConnectLoop() {
    while (isActive) {
        try {
            // The inner catch logs connection and session failures so the loop retries, and the
            // outer finally still resets the state if cancellation escapes.
            try {
                SocketManager._state.value = SocketState.CONNECTING
                SocketManager.client.webSocket(
                    method = HttpMethod.Get,
                    host = NetworkConfig.serverAddress,
                    port = 8081,
                    path = "/api/ws"
                ) {
                    SocketManager.session = this
                    SocketManager._state.value = SocketState.CONNECTED

                    // The loop ends when the server closes the channel, which ends the session
                    // normally.
                    for (frame in incoming) {
                        if (frame is Frame.Text) {
                            try {
                                val text = frame.readText()
                                val message = Json.decodeFromString<SocketMessage>(text)
                                SocketManager._messages.emit(message)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } finally {
            // This is cleared before the delay, so nothing sees a dead session during the 5-second
            // wait.
            SocketManager.session = null
            SocketManager._state.value = SocketState.DISCONNECTED
        }
        delay(5000)
    }
}
