/*
 * Serves the HTTP API for categories, products and stock items as Ktor routes, each handing its
 * database work to a helper run inside DatabaseFactory.dbQuery and answering with JSON or plain
 * text. Write handlers first call checkPermission and answer 403 "Denied" when it fails, before
 * reading the request body; the GET handlers here make no permission call. After a product or
 * stock change succeeds, the handler broadcasts "REFRESH_INVENTORY" through ConnectionManager so
 * connected clients can reload. Barcode conflicts are looked up in a separate query before a
 * product insert or update, and most write handlers turn any exception into a 500 whose body is
 * the exception message.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.BatchStockRequest
import com.soldavel.mppos.Category
import com.soldavel.mppos.Permission
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.ReplacementRequest
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.utils.ConnectionManager
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * Paths are relative to the Route this extends, so the caller decides where the whole group is
 * mounted.
 */
fun Route.inventoryRoutes() {

    get("/categories") { call.respond(DatabaseFactory.dbQuery { loadCategories() }) }
    post("/categories") {
        if(!checkPermission(call, Permission.MANAGE_PRODUCTS)) return@post call.respond(HttpStatusCode.Forbidden, "Denied")
        val cat = call.receive<Category>()

        // The reply echoes the received category with only its id replaced by the generated one;
        // no other field is reread from the database.
        val newId = DatabaseFactory.dbQuery { newCategoryId(cat) }
        call.respond(cat.copy(id = newId))
    }

    get("/products") {
        // String.toBoolean() is true only for "true" in any letter case, so "1", "yes" or a
        // missing parameter all give false.
        val all = call.request.queryParameters["all"]?.toBoolean() ?: false
        // A missing q stays null and reaches getProductList as null, while a present one is
        // trimmed, so "  tv " becomes "tv".
        val queryParam = call.request.queryParameters["q"]?.trim()

        call.respond(DatabaseFactory.dbQuery { getProductList(all, queryParam) })
    }
    get("/products/{id}") {
        // A missing or non-numeric id gives 400 without touching the database.
        val id = call.parameters["id"]?.toIntOrNull() ?: return@get call.respond(HttpStatusCode.BadRequest)
        val product = DatabaseFactory.dbQuery { getProductById(id) }
        if(product != null) call.respond(product) else call.respond(HttpStatusCode.NotFound)
    }
    post("/products") {
        if(!checkPermission(call, Permission.MANAGE_PRODUCTS)) return@post call.respond(HttpStatusCode.Forbidden, "Denied")
        try {
            val product = call.receive<ProductDefinition>()

            val existingBarcodes = DatabaseFactory.dbQuery { existingBarcodes(product) }
            // Any conflict stops the insert. With barcodes A and B already taken, the body is
            // "Barcodes already exist: A, B" with status 400.
            if (existingBarcodes.isNotEmpty()) {
                // The status is set first and respond inside also sends the text; return@post then
                // ends the handler so the insert below never runs.
                return@post call.response.status(HttpStatusCode.BadRequest).also {
                    call.respond("Barcodes already exist: ${existingBarcodes.joinToString(", ")}")
                }
            }

            val newId = DatabaseFactory.dbQuery { insertProduct(product) }
            // Reached only when insertProduct returns, so a failed insert skips the broadcast and
            // goes to the catch.
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            call.respond(product.copy(id = newId))
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Server Error")
        }
    }

    put("/products/{id}") {
        if(!checkPermission(call, Permission.MANAGE_PRODUCTS)) return@put call.respond(HttpStatusCode.Forbidden, "Denied")
        val id = call.parameters["id"]?.toIntOrNull() ?: return@put call.respond(HttpStatusCode.BadRequest)
        try {
            val product = call.receive<ProductDefinition>()

             // The path id is passed alongside the body so the lookup can tell this product's
             // barcodes apart; the message reports the matches as belonging to another product.
             val existingOther = DatabaseFactory.dbQuery { existingOtherBarcodes(product, id) }
            if (existingOther.isNotEmpty()) {
                return@put call.response.status(HttpStatusCode.BadRequest).also {
                     call.respond("Barcodes already exist for another product: ${existingOther.joinToString(", ")}")
                }
            }

            DatabaseFactory.dbQuery { updateProduct(product, id) }
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            // Unlike the create handler, this answers 200 with no body instead of echoing the
            // product.
            call.respond(HttpStatusCode.OK)
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Error")
        }

    }
    // Batch stock API
    post("/inventory/batch") {
        if(!checkPermission(call, Permission.ADD_STOCK)) return@post call.respond(HttpStatusCode.Forbidden, "Denied")
        try {
            // Without a principal or an integer userId claim, the purchase is recorded under user
            // 0 rather than rejected.
            val userId = call.principal<JWTPrincipal>()?.payload?.getClaim("userId")?.asInt() ?: 0
            val request = call.receive<BatchStockRequest>()
            val items = request.items
            val amountPaid = request.amountPaid
            val cheques = request.cheques

            // The whole request goes along with its unpacked fields; the broadcast and 201 below
            // happen only if this call returns.
            DatabaseFactory.dbQuery { postBatchPurchase(items, cheques, amountPaid, userId, request) }

            ConnectionManager.broadcast("REFRESH_INVENTORY")

            call.response.status(HttpStatusCode.Created)
            call.respond("Items Added and Ledger Updated")
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Server Error")
        }
    }

    post("/inventory") {
        if(!checkPermission(call, Permission.ADJUST_INVENTORY)) return@post call.respond(HttpStatusCode.Forbidden, "Denied")
        try {
            val item = call.receive<StockItem>()

            // Null, empty and whitespace-only serial numbers all count as no serial, so "  " gives
            // false.
            val hasSerial = !item.serialNumber.isNullOrBlank()
            val newId = DatabaseFactory.dbQuery { insertStockItem(hasSerial, item) }

            ConnectionManager.broadcast("REFRESH_INVENTORY")
            call.respond(item.copy(id = newId))
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Server Error")
        }
    }

    get("/inventory/debug") {
         // Returns plain text rather than JSON.
         call.respondText(DatabaseFactory.dbQuery { buildDebugReport() })
    }

    get("/inventory/summary") {
        // Only this read handler catches errors itself; failures in the other GET handlers are
        // left to Ktor.
        try {
            val results = DatabaseFactory.dbQuery { loadStockSummaries() }
            call.respond(results)
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Summary Error")
        }
    }

    get("/inventory/low-stock") {
        val results = DatabaseFactory.dbQuery { loadLowStockSummaries() }
        call.respond(results)
    }

    get("/inventory/{productId}") {
        val productId = call.parameters["productId"]?.toIntOrNull() ?: return@get call.respond(HttpStatusCode.BadRequest)
        val items = DatabaseFactory.dbQuery { loadStockItemsForProduct(productId) }
        call.respond(items)
    }

    get("/inventory/item/{id}") {
        val id = call.parameters["id"]?.toIntOrNull() ?: return@get call.respond(HttpStatusCode.BadRequest)
        val item = DatabaseFactory.dbQuery { findStockItem(id) }
        if (item != null) call.respond(item) else call.respond(HttpStatusCode.NotFound)
    }

    put("/inventory/item/{id}/status") {
        if(!checkPermission(call, Permission.ADJUST_INVENTORY)) return@put call.respond(HttpStatusCode.Forbidden, "Denied")
        val id = call.parameters["id"]?.toIntOrNull() ?: return@put call.respond(HttpStatusCode.BadRequest)
        // A missing status gives 400 "Missing status", while notes is optional and may pass
        // through as null.
        val status = call.request.queryParameters["status"] ?: return@put call.response.status(HttpStatusCode.BadRequest).also { call.respond("Missing status") }
        val notes = call.request.queryParameters["notes"]

        try {
            val updated = DatabaseFactory.dbQuery { updateStockItemStatus(id, status, notes) }
            // A false result means no row was changed: the handler answers 404 and sends no
            // broadcast.
            if (updated) {
                ConnectionManager.broadcast("REFRESH_INVENTORY")
            } else {
                // The return stops the handler here so the 200 below is not sent as a second
                // response.
                return@put call.respond(HttpStatusCode.NotFound)
            }
            call.respond(HttpStatusCode.OK)
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Error updating status")
        }
    }

    get("/search") {
        // A missing q returns an empty JSON list without a query.
        val queryParam = call.request.queryParameters["q"]?.trim() ?: return@get call.respond(emptyList<StockItem>())
        // Catches a whitespace-only q, since trimming "   " leaves an empty string.
        if (queryParam.isEmpty()) return@get call.respond(emptyList<StockItem>())

        val results = DatabaseFactory.dbQuery { searchStockItems(queryParam) }
        call.respond(results)
    }

    get("/device-history/{serial}") {
        // The serial is trimmed before the lookup, so surrounding spaces do not cause a miss.
        val serial = call.parameters["serial"]?.trim() ?: return@get call.respond(HttpStatusCode.BadRequest)

        val result = DatabaseFactory.dbQuery { findDeviceHistory(serial) }

        if (result != null) {
            call.respond(result)
        } else {
            // A null result from findDeviceHistory becomes 404 with the text "Serial not found".
            call.response.status(HttpStatusCode.NotFound)
            call.respond("Serial not found")
        }
    }
    // Replacement endpoint
    post("/inventory/replace") {
        // Replacement is gated by PROCESS_RETURN, not ADJUST_INVENTORY.
        if(!checkPermission(call, Permission.PROCESS_RETURN)) return@post call.respond(HttpStatusCode.Forbidden, "Denied")
        try {
            val request = call.receive<ReplacementRequest>()
            DatabaseFactory.dbQuery { replaceStockItem(request) }

            ConnectionManager.broadcast("REFRESH_INVENTORY")
            // Answers 201 with no body once replaceStockItem returns and the refresh has been
            // broadcast.
            call.respond(HttpStatusCode.Created)
        } catch (e: Exception) {
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Error")
        }
    }
}
