/*
 * Inserts one maintenance center row from the given object and returns the database-generated id
 * read back from the insert statement; the object's own id is not written.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.database.tables.MaintenanceCenters
import org.jetbrains.exposed.v1.jdbc.insert

suspend fun insertMaintenanceCenter(center: MaintenanceCenter): Int {
    return MaintenanceCenters.insert {
        it[name] = center.name
        it[phone] = center.phone
        it[address] = center.address
        it[notes] = center.notes
        it[balance] = center.balance
    }[MaintenanceCenters.id]
}
