/*
 * Serializable message pairing a kind with a string payload; title and sender may be left out and
 * then default to null.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class SocketMessage(
    val type: SocketMessageType,
    val payload: String,
    val title: String? = null,
    val sender: String? = null
)
