/*
 * Reads store details from the first StoreSettings row the query returns; with an empty table it
 * returns a StoreInfo where only the fixed name is supplied.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.database.tables.StoreSettings
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.experimental.newSuspendedTransaction

suspend fun storeInfo(): StoreInfo = newSuspendedTransaction {
    StoreSettings.selectAll().limit(1).map {
        StoreInfo(
            name = it[StoreSettings.name],
            phone = it[StoreSettings.phone],
            address = it[StoreSettings.address],
            email = it[StoreSettings.email],
            logoUrl = it[StoreSettings.logoUrl],
        )
    }.firstOrNull() ?: StoreInfo("PhoneControl POS")
}
