package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * A blank ticketNumber asks the server to number the ticket.
 */
@Serializable
data class MaintenanceTicket(
    val id: Int = 0,
    val ticketNumber: String = "",
    val customerName: String,
    val customerPhone: String = "",
    val deviceModel: String = "",
    val imei: String? = null,
    val color: String? = null,
    val accessories: String? = null,
    val problemDescription: String = "",
    val repairType: MaintenanceRepairType = MaintenanceRepairType.IN_HOUSE,
    val externalCenterId: Int? = null,
    val externalCenterName: String? = null,
    val status: MaintenanceStatus = MaintenanceStatus.RECEIVED,
    val costPrice: Float = 0f,
    val customerPrice: Float = 0f,
    val profit: Float = 0f,
    val maxPriceLimit: Float? = null,
    val technicianNotes: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val userId: Int = 0,
    val userName: String? = null
)
