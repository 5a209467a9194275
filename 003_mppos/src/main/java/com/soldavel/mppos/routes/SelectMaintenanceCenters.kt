/*
 * Reads every maintenance center row, unfiltered and in no set order, into MaintenanceCenter
 * objects field by field.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.database.tables.MaintenanceCenters
import org.jetbrains.exposed.v1.jdbc.selectAll

suspend fun selectMaintenanceCenters(): List<MaintenanceCenter> {
    // An empty table yields an empty list; like all Exposed DSL calls, this needs an open
    // transaction.
    return MaintenanceCenters.selectAll().map { row ->
        MaintenanceCenter(
            id = row[MaintenanceCenters.id],
            name = row[MaintenanceCenters.name],
            phone = row[MaintenanceCenters.phone],
            address = row[MaintenanceCenters.address],
            notes = row[MaintenanceCenters.notes],
            balance = row[MaintenanceCenters.balance]
        )
    }
}
