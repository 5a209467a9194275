/*
 * Deletes the maintenance center whose id matches and returns how many rows were removed, zero if
 * none.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.database.tables.MaintenanceCenters
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere

suspend fun deleteMaintenanceCenter(id: Int): Int { return MaintenanceCenters.deleteWhere { MaintenanceCenters.id eq id } }
