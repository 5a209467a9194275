/*
 * Defines four navigation sections, each holding a Compose string resource for its title rather
 * than literal text. Declaration order sets the ordinal, so SALES is 0 and ADMIN is 3 for any code
 * that relies on entries order.
 */
package com.soldavel.mppos.ui

import fenriria.app.shared.generated.resources.Res
import fenriria.app.shared.generated.resources.nav_admin
import fenriria.app.shared.generated.resources.nav_financial
import fenriria.app.shared.generated.resources.nav_inventory
import fenriria.app.shared.generated.resources.nav_sales
import org.jetbrains.compose.resources.StringResource

// ─────────────────────────────────────────────────────────────────────────────
// NavCategory — navigation sections, each with a title resource
// ─────────────────────────────────────────────────────────────────────────────

enum class NavCategory(val titleRes: StringResource) {
    SALES(Res.string.nav_sales),
    INVENTORY(Res.string.nav_inventory),
    FINANCIAL(Res.string.nav_financial),
    ADMIN(Res.string.nav_admin)
}
