// STAND-IN: this file takes the place of the maker's licence server, which checks activation keys.
// How a key is checked is not part of this project, so this stand-in refuses every key. It is
// compiled into 003_mppos as a second source root (003_mppos/pom.xml copies stubs/licence).
package com.soldavel.mppos.stubs

import com.soldavel.mppos.ActivationRequest

/**
 * The licence server's answer to an activation: accepted with an expiry (null = permanent), or
 * refused with a reason.
 */
data class LicenceAnswer(val accepted: Boolean, val message: String, val expiryDate: Long? = null)

object LicenseServerStandIn {
    fun activate(request: ActivationRequest): LicenceAnswer =
        LicenceAnswer(false, "Licence server stand-in: every key is refused")
}
