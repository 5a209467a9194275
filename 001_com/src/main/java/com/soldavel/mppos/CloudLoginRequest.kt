package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Request model for login to the cloud server.
 */
@Serializable
data class CloudLoginRequest(
    val username: String,
    val password: String
)
