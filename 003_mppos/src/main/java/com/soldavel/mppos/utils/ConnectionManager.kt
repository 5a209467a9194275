package com.soldavel.mppos.utils

import com.soldavel.mppos.SocketMessage
import com.soldavel.mppos.SocketMessageType
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import java.util.Collections
import kotlinx.serialization.json.Json

/**
 * The connected clients. Every message goes out as a SocketMessage in JSON, which is all the
 * client decodes.
 */
object ConnectionManager {
    private val sessions = Collections.synchronizedSet(LinkedHashSet<DefaultWebSocketServerSession>())

    fun add(session: DefaultWebSocketServerSession) {
        sessions.add(session)
    }

    fun remove(session: DefaultWebSocketServerSession) {
        sessions.remove(session)
    }

    suspend fun broadcast(message: String, type: SocketMessageType = SocketMessageType.BROADCAST, title: String? = null) {
        val text = Json.encodeToString(SocketMessage(type, message, title, "server"))
        for (session in synchronized(sessions) { sessions.toList() }) {
            runCatching { session.send(Frame.Text(text)) }.onFailure { remove(session) }
        }
    }
}

/**
 * Keeps a client registered at /api/ws until it disconnects.
 */
suspend fun routeWebSocket(session: DefaultWebSocketServerSession) {
    ConnectionManager.add(session)
    try {
        for (frame in session.incoming) {
            // Clients only listen; incoming frames are read to notice the close.
        }
    } finally {
        ConnectionManager.remove(session)
    }
}
