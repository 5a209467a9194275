/*
 * Three serializable message kinds, which kotlinx.serialization encodes by default as their
 * constant names.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class SocketMessageType {
    COMMAND,
    NOTIFICATION,
    BROADCAST
}
