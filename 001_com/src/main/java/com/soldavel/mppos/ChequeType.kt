/*
 * Serializable two-constant enum, which kotlinx.serialization encodes by constant name.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class ChequeType {
    INCOMING,
    OUTGOING
}
