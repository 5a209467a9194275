/*
 * Reads the store settings inside a suspended database transaction and turns each row into a
 * StoreInfo. Only the first row is returned. When the table is empty, it returns a StoreInfo named
 * "Default Store", with the remaining constructor parameters left at their defaults.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.database.tables.StoreSettings
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.experimental.newSuspendedTransaction

suspend fun loadStoreInfo(): StoreInfo = newSuspendedTransaction {
    // Every row is mapped before firstOrNull keeps one, so any extra rows are read and then
    // ignored.
    StoreSettings.selectAll().map {
        StoreInfo(
            name = it[StoreSettings.name],
            phone = it[StoreSettings.phone],
            address = it[StoreSettings.address],
            email = it[StoreSettings.email],
            logoUrl = it[StoreSettings.logoUrl],
            notes = it[StoreSettings.notes],
            cloudUser = it[StoreSettings.cloudUser],
            cloudPass = it[StoreSettings.cloudPass],
            allowNegativeStock = it[StoreSettings.allowNegativeStock]
        )
    }.firstOrNull() ?: StoreInfo("Default Store")
}
