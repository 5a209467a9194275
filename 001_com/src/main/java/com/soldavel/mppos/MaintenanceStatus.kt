/*
 * The stages of a maintenance ticket; new tickets start at RECEIVED.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
enum class MaintenanceStatus { RECEIVED, IN_PROGRESS, SENT_TO_CENTER, READY, DELIVERED, CANCELLED }
