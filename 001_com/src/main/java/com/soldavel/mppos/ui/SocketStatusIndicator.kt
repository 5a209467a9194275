/*
 * Turns the shared SocketManager state into two Compose views: a small coloured dot with a label,
 * and a full-width banner. Both collect the same state, so each recomposes whenever the connection
 * changes. The indicator is always drawn, while the banner draws nothing once connected.
 */
package com.soldavel.mppos.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.soldavel.mppos.network.SocketManager
import com.soldavel.mppos.network.SocketState
import com.soldavel.mppos.ui.theme.SuccessGreen

@Composable
fun SocketStatusIndicator(modifier: Modifier = Modifier) {
    // collectAsState keeps this composable subscribed while it is in composition, and each new
    // state value triggers recomposition.
    val state by SocketManager.state.collectAsState()

    // Fades the dot from its old colour to the new one instead of switching at once, for example
    // amber to green when CONNECTING becomes CONNECTED. The when has no else, so a new SocketState
    // value will not compile until it gets a colour here.
    val color by animateColorAsState(
        when (state) {
            SocketState.CONNECTED -> SuccessGreen     // green
            SocketState.CONNECTING -> Color(0xFFFFC107)    // amber
            SocketState.DISCONNECTED -> Color(0xFFF44336)  // red
        }
    )

    // The label is not animated and changes on the same recomposition that starts the colour fade.
    val text = when (state) {
        SocketState.CONNECTED -> "Online"
        SocketState.CONNECTING -> "Connecting..."
        SocketState.DISCONNECTED -> "Offline"
    }

    Row(
        modifier = modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color, shape = CircleShape)
        )
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Banner shown while the socket is not connected */
@Composable
fun ConnectionStatusBar() {
    val state by SocketManager.state.collectAsState()
    // While connected this emits no UI at all, so the banner takes no space in its parent.
    if (state != SocketState.CONNECTED) {
        Surface(
            color = if (state == SocketState.CONNECTING) Color(0xFFFFC107) else Color(0xFFF44336),
            contentColor = Color.White
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (state == SocketState.CONNECTING) "Reconnecting to server..." else "Disconnected from server",
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
