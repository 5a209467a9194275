/*
 * Loads one contact by id in its own suspended transaction and maps the row to a Contact. Returns
 * null when no row matches; unlike the balance listing, an unrecognised stored type makes
 * ContactType.valueOf throw instead of falling back.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.database.tables.Contacts
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.experimental.newSuspendedTransaction

suspend fun contactById(contactId: Int): Contact? = newSuspendedTransaction {
    Contacts.selectAll().where { Contacts.id eq contactId }.map {
        Contact(
            id = it[Contacts.id],
            name = it[Contacts.name],
            phone = it[Contacts.phone],
            idNumber = it[Contacts.idNumber],
            type = ContactType.valueOf(it[Contacts.type]),
            notes = it[Contacts.notes],
            openingBalance = it[Contacts.openingBalance].toFloat()
        )
    }.singleOrNull()
}
