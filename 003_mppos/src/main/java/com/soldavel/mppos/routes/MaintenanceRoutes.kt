package com.soldavel.mppos.routes

import com.soldavel.mppos.MaintenanceStatus
import com.soldavel.mppos.MaintenanceTicket
import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.Permission
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.MaintenanceCenters
import com.soldavel.mppos.database.MaintenanceTickets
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
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update

fun Route.maintenanceRoutes() {
    // Centers
    get("/maintenance/centers") {
        // Reading needs only VIEW_MAINTENANCE; every write route requires MANAGE_MAINTENANCE.
        if (!call.checkPermission(Permission.VIEW_MAINTENANCE)) return@get call.respond(HttpStatusCode.Forbidden)
        val centers = DatabaseFactory.dbQuery {
            MaintenanceCenters.selectAll().map {
                MaintenanceCenter(
                    id = it[MaintenanceCenters.id].value,
                    name = it[MaintenanceCenters.name],
                    contactPerson = it[MaintenanceCenters.contactPerson],
                    phoneNumber = it[MaintenanceCenters.phoneNumber],
                    specialization = it[MaintenanceCenters.specialization]
                )
            }
        }
        call.respond(centers)
    }

    post("/maintenance/centers") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@post call.respond(HttpStatusCode.Forbidden)
        val center = call.receive<MaintenanceCenter>()
        val newId = DatabaseFactory.dbQuery {
            MaintenanceCenters.insertAndGetId {
                it[name] = center.name
                it[contactPerson] = center.contactPerson
                it[phoneNumber] = center.phoneNumber
                it[specialization] = center.specialization
            }.value
        }
        // The status must be set before respond, or the default 200 would be sent.
        call.response.status(HttpStatusCode.Created)
        call.respond(center.copy(id = newId))
    }

    delete("/maintenance/centers/{id}") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@delete call.respond(HttpStatusCode.Forbidden)
        val id = call.parameters["id"]?.toIntOrNull() ?: return@delete call.respond(HttpStatusCode.BadRequest)
        DatabaseFactory.dbQuery {
            MaintenanceCenters.deleteWhere { MaintenanceCenters.id eq id }
        }
        // OK is returned whether or not a row with this id existed.
        call.respond(HttpStatusCode.OK)
    }

    // Tickets
    get("/maintenance/tickets") {
        if (!call.checkPermission(Permission.VIEW_MAINTENANCE)) return@get call.respond(HttpStatusCode.Forbidden)
        val tickets = DatabaseFactory.dbQuery {
            // Centers are read in the same transaction as the tickets; centerName is null when no
            // center has the ticket's centerId.
            val centerMap = MaintenanceCenters.selectAll().associate { it[MaintenanceCenters.id].value to it[MaintenanceCenters.name] }
            // Newest tickets come first.
            MaintenanceTickets.selectAll().orderBy(MaintenanceTickets.createdAt, order = SortOrder.DESC).map {
                MaintenanceTicket(
                    id = it[MaintenanceTickets.id].value,
                    ticketNumber = it[MaintenanceTickets.ticketNumber],
                    customerName = it[MaintenanceTickets.customerName],
                    customerPhone = it[MaintenanceTickets.customerPhone],
                    item = it[MaintenanceTickets.item],
                    description = it[MaintenanceTickets.description],
                    status = it[MaintenanceTickets.status],
                    costPrice = it[MaintenanceTickets.costPrice],
                    customerPrice = it[MaintenanceTickets.customerPrice],
                    profit = it[MaintenanceTickets.profit],
                    centerId = it[MaintenanceTickets.centerId],
                    centerName = centerMap[it[MaintenanceTickets.centerId]],
                    createdBy = it[MaintenanceTickets.createdBy],
                    createdAt = it[MaintenanceTickets.createdAt],
                    updatedAt = it[MaintenanceTickets.updatedAt]
                )
            }
        }
        call.respond(tickets)
    }

    post("/maintenance/tickets") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@post call.respond(HttpStatusCode.Forbidden)
        val principal = call.principal<JWTPrincipal>()
        // With no JWT principal or no integer "userId" claim, the ticket is recorded as created by
        // 0.
        val userId = principal?.payload?.getClaim("userId")?.asInt() ?: 0
        val ticket = call.receive<MaintenanceTicket>()
        
        // One timestamp feeds the generated ticket number, createdAt and updatedAt, so the three
        // always agree on a new ticket.
        val now = System.currentTimeMillis()
        // Blank ticket numbers become "M-" plus the last six digits of the current epoch millis,
        // e.g. 1700000123456 gives "M-123456"; a supplied number is kept as is.
        val ticketNo = if (ticket.ticketNumber.isBlank()) "M-" + now.toString().takeLast(6) else ticket.ticketNumber
        // Profit is derived on the server, ignoring any profit in the body: 150 - 100 gives 50,
        // and it goes negative when cost exceeds the customer price.
        val profit = ticket.customerPrice - ticket.costPrice

        val newId = DatabaseFactory.dbQuery {
            MaintenanceTickets.insertAndGetId {
                it[ticketNumber] = ticketNo
                it[customerName] = ticket.customerName
                it[customerPhone] = ticket.customerPhone
                it[item] = ticket.item
                it[description] = ticket.description
                it[status] = ticket.status
                it[costPrice] = ticket.costPrice
                it[customerPrice] = ticket.customerPrice
                it[MaintenanceTickets.profit] = profit
                it[centerId] = ticket.centerId
                it[createdBy] = userId
                it[createdAt] = now
                it[updatedAt] = now
            }.value
        }
        call.response.status(HttpStatusCode.Created)
        // The response echoes the request body with the server-assigned id, number, profit,
        // timestamps and creator, matching what was inserted.
        call.respond(ticket.copy(id = newId, ticketNumber = ticketNo, profit = profit, createdAt = now, updatedAt = now, createdBy = userId))
    }

    put("/maintenance/tickets/{id}/status") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@put call.respond(HttpStatusCode.Forbidden)
        val id = call.parameters["id"]?.toIntOrNull() ?: return@put call.respond(HttpStatusCode.BadRequest)
        // The body is a flat string map, so numbers arrive as text.
        val body = call.receive<Map<String, String>>()
        val newStatusStr = body["status"] ?: return@put call.respond(HttpStatusCode.BadRequest)
        // Only an exact, case-sensitive enum constant name is accepted; anything else yields 400.
        val newStatus = try { MaintenanceStatus.valueOf(newStatusStr) } catch (e: Exception) { return@put call.respond(HttpStatusCode.BadRequest) }
        val techNotes = body["technicianNotes"]
        // An absent or unparsable number becomes null and leaves that column unchanged instead of
        // failing the request.
        val costPrice = body["costPrice"]?.toFloatOrNull()
        val customerPrice = body["customerPrice"]?.toFloatOrNull()
        val maxPriceLimit = body["maxPriceLimit"]?.toFloatOrNull()
        
        DatabaseFactory.dbQuery {
            MaintenanceTickets.update({ MaintenanceTickets.id eq id }) {
                it[status] = newStatus
                // Optional fields are only overwritten when supplied
                if (techNotes != null) it[MaintenanceTickets.technicianNotes] = techNotes
                if (costPrice != null) it[MaintenanceTickets.costPrice] = costPrice
                if (customerPrice != null) it[MaintenanceTickets.customerPrice] = customerPrice
                if (maxPriceLimit != null) it[MaintenanceTickets.maxPriceLimit] = maxPriceLimit
                // updatedAt is refreshed on every status call, even when only the status is sent.
                it[updatedAt] = System.currentTimeMillis()
            }
        }
        call.respond(HttpStatusCode.OK)
    }

    delete("/maintenance/tickets/{id}") {
        if (!call.checkPermission(Permission.MANAGE_MAINTENANCE)) return@delete call.respond(HttpStatusCode.Forbidden)
        val id = call.parameters["id"]?.toIntOrNull() ?: return@delete call.respond(HttpStatusCode.BadRequest)
        DatabaseFactory.dbQuery {
            MaintenanceTickets.deleteWhere { MaintenanceTickets.id eq id }
        }
        call.respond(HttpStatusCode.OK)
    }
}
