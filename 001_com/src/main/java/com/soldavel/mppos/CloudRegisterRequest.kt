/*
 * Immutable record that kotlinx.serialization encodes and decodes, holding store, user and
 * password strings.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Phone and email default to null, so decoding accepts input that lacks them.
 */
@Serializable
data class CloudRegisterRequest(
    val storeName: String,
    val username: String,
    val phone: String? = null,
    val email: String? = null,
    val password: String
)
