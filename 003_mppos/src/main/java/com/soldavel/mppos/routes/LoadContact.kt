package com.soldavel.mppos.routes

import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.database.tables.Contacts
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Loads the contact with the given [contactId], or null if there is none.
 * An unknown stored type falls back to [ContactType.CUSTOMER].
 */
suspend fun loadContact(contactId: Int):Contact?=
{
    Contacts
        .selectAll()
        .where { Contacts.id eq contactId }
        .map { Contact(id = it[Contacts.id], name = it[Contacts.name],
            phone = it[Contacts.phone], idNumber =  it[Contacts.idNumber],
            type =  try {
                // valueOf needs the exact, case-sensitive constant name and throws
                // IllegalArgumentException for any other stored text.
                ContactType.valueOf(it[Contacts.type])
            } catch (e: Exception) {
                // Catching here keeps one unreadable type from failing the whole contact load.
                ContactType.CUSTOMER
            },
            notes =  it[Contacts.notes],
            openingBalance = it[Contacts.openingBalance].toFloat()) }
        .singleOrNull()
}()
