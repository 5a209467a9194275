/*
 * Serves the maintenance HTTP API: repair centers can be listed, created and deleted, and repair
 * tickets can be listed, created, status-updated and deleted. Reading needs VIEW_MAINTENANCE and
 * every change needs MANAGE_MAINTENANCE, and a failed check answers 403 before the body or
 * database is touched. Bad path ids or bodies then answer 400, and all database work runs inside
 * DatabaseFactory.dbQuery.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.MaintenanceStatus
import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.Permission
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.security.checkPermission
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

fun Route.maintenanceRoutes() {
    // Centers
    get("/maintenance/centers") {
        if (!call.checkPermission(Permission.VIEW_MAINTENANCE)) return@get call.respond(HttpStatusCode.Forbidden)
        val centers = DatabaseFactory.dbQuery { selectMaintenanceCenters() }
        call.respond(centers)
    }

    post("/maintenance/centers") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@post call.respond(HttpStatusCode.Forbidden)
        val center = call.receive<MaintenanceCenter>()
        val newId = DatabaseFactory.dbQuery { insertMaintenanceCenter(center) }
        // Setting the status first makes the following respond send 201 Created, echoing the
        // posted center with only its id replaced by the generated one.
        call.response.status(HttpStatusCode.Created)
        call.respond(center.copy(id = newId))
    }

    delete("/maintenance/centers/{id}") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@delete call.respond(HttpStatusCode.Forbidden)
        // A missing or non-integer id such as "abc" answers 400 before any database call.
        val id = call.parameters["id"]?.toIntOrNull() ?: return@delete call.respond(HttpStatusCode.BadRequest)
        DatabaseFactory.dbQuery { deleteMaintenanceCenter(id) }
        call.respond(HttpStatusCode.OK)
    }

    // Tickets
    get("/maintenance/tickets") {
        if (!call.checkPermission(Permission.VIEW_MAINTENANCE)) return@get call.respond(HttpStatusCode.Forbidden)
        val tickets = DatabaseFactory.dbQuery { selectMaintenanceTickets() }
        call.respond(tickets)
    }

    post("/maintenance/tickets") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@post call.respond(HttpStatusCode.Forbidden)
        val principal = call.principal<JWTPrincipal>()
        // Without a JWT principal or an integer userId claim, the ticket is recorded under user 0.
        val userId = principal?.payload?.getClaim("userId")?.asInt() ?: 0
        val ticket = call.receive<MaintenanceTicket>()
        
        val now = System.currentTimeMillis()
        // A blank ticket number is built from the clock, so at 1700000123456 ms it becomes
        // M-123456, the last six digits of the epoch milliseconds.
        val ticketNo = if (ticket.ticketNumber.isBlank()) "M-" + now.toString().takeLast(6) else ticket.ticketNumber
        // Profit is computed here and passed to the insert and the reply, so customerPrice 150
        // with costPrice 100 gives 50 whatever profit the client sent.
        val profit = ticket.customerPrice - ticket.costPrice

        val newId = DatabaseFactory.dbQuery { insertMaintenanceTicket(ticketNo, ticket, profit, now, userId) }
        call.response.status(HttpStatusCode.Created)
        // One timestamp fills both createdAt and updatedAt.
        call.respond(ticket.copy(id = newId, ticketNumber = ticketNo, profit = profit, createdAt = now, updatedAt = now, userId = userId))
    }

    put("/maintenance/tickets/{id}/status") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@put call.respond(HttpStatusCode.Forbidden)
        val id = call.parameters["id"]?.toIntOrNull() ?: return@put call.respond(HttpStatusCode.BadRequest)
        val body = call.receive<Map<String, String>>()
        val newStatusStr = body["status"] ?: return@put call.respond(HttpStatusCode.BadRequest)
        // valueOf needs the exact enum constant name, so an unknown or differently cased status
        // answers 400.
        val newStatus = try { MaintenanceStatus.valueOf(newStatusStr) } catch (e: Exception) { return@put call.respond(HttpStatusCode.BadRequest) }
        val techNotes = body["technicianNotes"]
        // A missing or unparsable price such as "12,5" becomes null and is passed on as null.
        val costPrice = body["costPrice"]?.toFloatOrNull()
        val customerPrice = body["customerPrice"]?.toFloatOrNull()
        val maxPriceLimit = body["maxPriceLimit"]?.toFloatOrNull()
        
        DatabaseFactory.dbQuery { updateMaintenanceTicket(id, newStatus, techNotes, costPrice, customerPrice, maxPriceLimit) }
        call.respond(HttpStatusCode.OK)
    }

    delete("/maintenance/tickets/{id}") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@delete call.respond(HttpStatusCode.Forbidden)
        val id = call.parameters["id"]?.toIntOrNull() ?: return@delete call.respond(HttpStatusCode.BadRequest)
        DatabaseFactory.dbQuery { deleteMaintenanceTicket(id) }
        call.respond(HttpStatusCode.OK)
    }
}
