/*
 * Keeps one WebSocket connection to the configured server open, retrying in a loop, and publishes
 * the connection state and decoded messages as flows. connect launches a coroutine that builds the
 * URL from NetworkConfig on each attempt. It sets CONNECTING, then CONNECTED once the session
 * opens, and decodes each text frame as a SocketMessage and emits it. When the session ends or
 * fails, session is cleared, the state returns to DISCONNECTED, and the loop waits five seconds
 * before retrying. disconnect cancels that coroutine.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.SocketMessage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

object SocketManager {
    internal val client = HttpClient {
        install(WebSockets)
    }

    internal val _state = MutableStateFlow(SocketState.DISCONNECTED)
    val state: StateFlow<SocketState> = _state.asStateFlow()

    /**
     * This flow has no replay or buffer, so emit drops a message when nothing is collecting and
     * suspends until collectors receive it when they are.
     */
    internal val _messages = MutableSharedFlow<SocketMessage>()
    val messages: SharedFlow<SocketMessage> = _messages.asSharedFlow()

    internal var session: DefaultClientWebSocketSession? = null
    private var job: Job? = null

    /**
     * SupervisorJob keeps a failed launched job from cancelling the scope, so connect can launch
     * again later.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    fun connect() {
        if (_state.value == SocketState.CONNECTED || _state.value == SocketState.CONNECTING) return

        // During the retry delay the state is DISCONNECTED, so a call at that point cancels the
        // waiting loop and starts a new attempt at once.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                try {
                    _state.value = SocketState.CONNECTING
                    val wsUrl = when (NetworkConfig.serverMode) {
                        // The port is fixed here rather than taken from NetworkConfig, so both
                        // places must change together.
                        ServerMode.LOCAL -> "ws://${NetworkConfig.serverAddress}:8081/api/ws"
                        ServerMode.CLOUD -> "${NetworkConfig.cloudAddress.replaceFirst("http", "ws")}/api/ws"
                    }
                    
                    client.webSocket(
                        urlString = wsUrl,
                        request = {
                            if (NetworkConfig.tenantId.isNotBlank()) {
                                header("X-Tenant-ID", NetworkConfig.tenantId)
                            }
                        }
                    ) {
                        session = this
                        _state.value = SocketState.CONNECTED
                        
                        for (frame in incoming) {
                            if (frame is Frame.Text) {
                                try {
                                    val text = frame.readText()
                                    val message = Json.decodeFromString<SocketMessage>(text)
                                    _messages.emit(message)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // This runs after a normal close, an error or a cancellation, so the state
                    // never stays CONNECTED after the session ends.
                    session = null
                    _state.value = SocketState.DISCONNECTED
                }
                // The delay also follows a clean close. Cancelling during the delay ends the loop.
                delay(5000) // Reconnect after 5 seconds
            }
        }
    }

    fun disconnect() {
        job?.cancel()
        _state.value = SocketState.DISCONNECTED
    }
}
