/*
 * Serializable request body pairing a machine identifier with an activation key.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ActivationRequest(val machineId: String, val activationKey: String)
