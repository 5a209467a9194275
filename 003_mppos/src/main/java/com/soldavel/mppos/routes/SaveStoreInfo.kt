/*
 * Stores a StoreInfo as the settings record inside one suspended transaction. It first checks
 * whether any settings row exists, then either updates the existing rows or inserts a new one.
 * Both branches write the same nine columns, so a field added to StoreInfo must be added to each.
 * The result is whatever the chosen branch returns, typed as Any.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.database.tables.StoreSettings
import org.jetbrains.exposed.v1.core.greater
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.v1.jdbc.update

suspend fun saveStoreInfo(info: StoreInfo): Any = newSuspendedTransaction {
    // Zero rows selects the insert branch; one or more rows selects update.
    val exists = StoreSettings.selectAll().count() > 0
    if (exists) {
        // This matches every row with an id above 0, so if several rows exist, all of them receive
        // the same values.
        StoreSettings.update({ StoreSettings.id greater 0 }) {
            it[name] = info.name
            it[phone] = info.phone
            it[address] = info.address
            it[email] = info.email
            it[logoUrl] = info.logoUrl
            it[notes] = info.notes
            it[cloudUser] = info.cloudUser
            it[cloudPass] = info.cloudPass
            it[allowNegativeStock] = info.allowNegativeStock
        }
    } else {
        StoreSettings.insert {
            it[name] = info.name
            it[phone] = info.phone
            it[address] = info.address
            it[email] = info.email
            it[logoUrl] = info.logoUrl
            it[notes] = info.notes
            it[cloudUser] = info.cloudUser
            it[cloudPass] = info.cloudPass
            it[allowNegativeStock] = info.allowNegativeStock
        }
    }
}
