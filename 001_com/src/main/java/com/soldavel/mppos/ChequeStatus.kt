/*
 * Serializable enum of four status constants, which kotlinx.serialization encodes by constant
 * name.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class ChequeStatus {
    PENDING,
    CLEARED,
    BOUNCED,
    CANCELLED
}
