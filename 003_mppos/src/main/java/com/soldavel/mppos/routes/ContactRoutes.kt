/*
 * Maps the contact REST endpoints onto the Contacts table through DatabaseFactory.dbQuery. Reads
 * rebuild each contact with loadContact from its id. Writes copy the request body's fields column
 * by column. Only the edit and delete handlers check a permission, and they do so before reading
 * the path id or the body.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Contact
import com.soldavel.mppos.Permission
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.security.checkPermission
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Listing and adding contacts serve the sale screens too, so they need only a token; editing and
 * deleting need MANAGE_ACCOUNTS.
 */
fun Route.contactRoutes() {
    get("/contacts") {
        // Like the balances list: a type gives contacts of that type plus those marked BOTH.
        val type = call.request.queryParameters["type"]?.uppercase()
        // First collects matching ids ordered by name, then loads each through loadContact; ids it
        // returns null for are dropped from the response.
        val contacts = DatabaseFactory.dbQuery {
            // The filter value is upper-cased first, so type=customer matches a stored CUSTOMER.
            val ids = if (type != null) Contacts.select(Contacts.id).where { (Contacts.type eq type) or (Contacts.type eq "BOTH") }
            else Contacts.select(Contacts.id)
            ids.orderBy(Contacts.name).map { it[Contacts.id] }.mapNotNull { loadContact(it) }
        }
        call.respond(contacts)
    }

    get("/contacts/{id}") {
        // A missing or non-numeric id, such as "abc", gets 400 before any query runs.
        val id = call.parameters["id"]?.toIntOrNull() ?: return@get call.respond(HttpStatusCode.BadRequest)
        val contact = DatabaseFactory.dbQuery { loadContact(id) }
        if (contact != null) call.respond(contact) else call.respond(HttpStatusCode.NotFound)
    }

    post("/contacts") {
        // Any id in the body is ignored: the response copies in the generated key instead.
        val contact = call.receive<Contact>()
        val newId = DatabaseFactory.dbQuery {
            Contacts.insert {
                it[name] = contact.name
                it[type] = contact.type.name
                it[phone] = contact.phone
                it[idNumber] = contact.idNumber
                it[notes] = contact.notes
                it[openingBalance] = contact.openingBalance
                // Creation time is set by the server, never taken from the request.
                it[createdAt] = System.currentTimeMillis()
            } get Contacts.id
        }
        // The status is set first, so the following respond sends 201 with the saved contact and
        // its new id.
        call.response.status(HttpStatusCode.Created)
        call.respond(contact.copy(id = newId))
    }

    put("/contacts/{id}") {
        // Runs before the id and body are parsed, so an unauthorized caller gets 403 even for a
        // malformed request.
        if (!call.checkPermission(Permission.MANAGE_ACCOUNTS)) return@put call.respond(HttpStatusCode.Forbidden)
        val id = call.parameters["id"]?.toIntOrNull() ?: return@put call.respond(HttpStatusCode.BadRequest)
        val contact = call.receive<Contact>()
        val updated = DatabaseFactory.dbQuery {
            // Leaves createdAt untouched, so the original creation time is kept.
            Contacts.update({ Contacts.id eq id }) {
                it[name] = contact.name
                it[type] = contact.type.name
                it[phone] = contact.phone
                it[idNumber] = contact.idNumber
                it[notes] = contact.notes
                it[openingBalance] = contact.openingBalance
            }
        }
        // update returns the number of rows changed, so 0 means no contact had this id.
        call.respond(if (updated > 0) HttpStatusCode.OK else HttpStatusCode.NotFound)
    }

    delete("/contacts/{id}") {
        if (!call.checkPermission(Permission.MANAGE_ACCOUNTS)) return@delete call.respond(HttpStatusCode.Forbidden)
        val id = call.parameters["id"]?.toIntOrNull() ?: return@delete call.respond(HttpStatusCode.BadRequest)
        // Answers OK even when no row matched. Invoices, cheques and payments that reference the
        // contact are not touched.
        DatabaseFactory.dbQuery { Contacts.deleteWhere { Contacts.id eq id } }
        call.respond(HttpStatusCode.OK)
    }
}
