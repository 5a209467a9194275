/*
 * Where a maintenance ticket is repaired: in the shop or externally.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class MaintenanceRepairType { IN_HOUSE, EXTERNAL }
