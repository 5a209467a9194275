package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * date is a sortable day key (yyyy-MM-dd).
 */
@Serializable
data class DailyMovement(val date: String, val sales: Float, val expenses: Float)
