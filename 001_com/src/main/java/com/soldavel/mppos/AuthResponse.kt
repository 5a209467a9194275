/*
 * Login reply; user and token are null unless the server sends them.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val success: Boolean, val message: String, val user: User? = null, val token: String? = null)
