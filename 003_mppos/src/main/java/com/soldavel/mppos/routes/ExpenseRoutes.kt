/*
 * Registers Ktor routes to list and create expense categories and to list, create and delete
 * expenses. Each handler first calls checkPermission, with VIEW_EXPENSES for reads and
 * MANAGE_EXPENSES for writes, and answers 403 Forbidden before any database work if that check
 * fails. Queries and writes run inside DatabaseFactory.dbQuery blocks using Exposed. Results go
 * back as the Expense and ExpenseCategory models.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Expense
import com.soldavel.mppos.ExpenseCategory
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.Permission
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.ExpenseCategories
import com.soldavel.mppos.database.tables.Expenses
import com.soldavel.mppos.database.tables.Users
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
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

fun Route.expenseRoutes() {
    
    get("/expenses/categories") {
        if (!call.checkPermission(Permission.VIEW_EXPENSES)) return@get call.respond(HttpStatusCode.Forbidden)
        val cats = DatabaseFactory.dbQuery {
            ExpenseCategories.selectAll().map { ExpenseCategory(it[ExpenseCategories.id], it[ExpenseCategories.name]) }
        }
        call.respond(cats)
    }

    post("/expenses/categories") {
        if (!call.checkPermission(Permission.MANAGE_EXPENSES)) return@post call.respond(HttpStatusCode.Forbidden)
        val cat = call.receive<ExpenseCategory>()
        val newId = DatabaseFactory.dbQuery {
            // Only the name is inserted. Any id in the request body is ignored and the database
            // assigns the key, which is then copied into the response.
            ExpenseCategories.insert { it[name] = cat.name } get ExpenseCategories.id
        }
        call.respond(cat.copy(id = newId))
    }

    get("/expenses") {
        if (!call.checkPermission(Permission.VIEW_EXPENSES)) return@get call.respond(HttpStatusCode.Forbidden)
        // Left joins keep an expense even when its category, user or contact row is absent. Those
        // names then read as null and are replaced below. Rows come back newest first by dateTime.
        val expenses = DatabaseFactory.dbQuery {
            (Expenses
                .join(ExpenseCategories, JoinType.LEFT, Expenses.categoryId, ExpenseCategories.id)
                .join(Users, JoinType.LEFT, Expenses.userId, Users.id)
                .join(Contacts, JoinType.LEFT, Expenses.contactId, Contacts.id)
                .selectAll()
                .orderBy(Expenses.dateTime, SortOrder.DESC))
                .mapNotNull { row ->
                    try {
                        // A stored payment method that is not a PaymentMethod constant falls back
                        // to CASH rather than failing the row.
                        Expense(
                            id = row[Expenses.id],
                            amount = row[Expenses.amount],
                            categoryId = row[Expenses.categoryId],
                            categoryName = row.getOrNull(ExpenseCategories.name) ?: "Uncategorized",
                            dateTime = row[Expenses.dateTime],
                            description = row[Expenses.description],
                            paymentMethod = try { PaymentMethod.valueOf(row[Expenses.paymentMethod]) } catch (e: Exception) { PaymentMethod.CASH },
                            userId = row[Expenses.userId],
                            userName = row.getOrNull(Users.fullName) ?: "Unknown User",
                            contactId = row[Expenses.contactId],
                            contactName = row.getOrNull(Contacts.name)
                        )
                    } catch (e: Exception) {
                        // A row whose mapping throws is logged and dropped by mapNotNull, so the
                        // list can hold fewer items than the table.
                        println("Error mapping expense row: ${e.message}")
                        null
                    }
                }
        }
        call.respond(expenses)
    }

    post("/expenses") {
        if (!call.checkPermission(Permission.MANAGE_EXPENSES)) return@post call.respond(HttpStatusCode.Forbidden)
        val principal = call.principal<JWTPrincipal>()
        // If there is no JWT principal or no integer userId claim, the expense is recorded with
        // userId 0.
        val userId = principal?.payload?.getClaim("userId")?.asInt() ?: 0
        val expense = call.receive<Expense>()
        val newId = DatabaseFactory.dbQuery {
            Expenses.insert {
                it[amount] = expense.amount
                it[categoryId] = expense.categoryId
                // The timestamp comes from the server clock, and any dateTime sent by the client
                // is not stored.
                it[dateTime] = System.currentTimeMillis()
                it[description] = expense.description
                it[paymentMethod] = expense.paymentMethod.name
                it[Expenses.userId] = userId
                it[Expenses.contactId] = expense.contactId
            } get Expenses.id
        }
        call.response.status(HttpStatusCode.Created)
        // The response echoes the received body with only id and userId replaced. Its dateTime and
        // name fields are the values sent, not the values stored.
        call.respond(expense.copy(id = newId, userId = userId))
    }
    
    delete("/expenses/{id}") {
        if (!call.checkPermission(Permission.MANAGE_EXPENSES)) return@delete call.respond(HttpStatusCode.Forbidden)
        // A missing or non-numeric id, such as "abc", gets 400 before any delete runs.
        val id = call.parameters["id"]?.toIntOrNull() ?: return@delete call.respond(HttpStatusCode.BadRequest)
        DatabaseFactory.dbQuery {
            Expenses.deleteWhere { Expenses.id eq id }
        }
        // The reply is 200 whether or not a row with that id existed.
        call.respond(HttpStatusCode.OK)
    }
}
