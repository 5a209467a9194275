/*
 * Credentials that ProductApi.login posts as JSON to the login endpoint.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val username: String, val password: String)
