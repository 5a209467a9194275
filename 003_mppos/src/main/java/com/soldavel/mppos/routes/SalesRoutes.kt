/*
 * Exposes sales over HTTP. Each handler checks a Permission, reads or writes inside dbQuery, and
 * answers with JSON, plain text or a PDF. Writes go through insertSale, updateSale,
 * insertQuickSale and insertSalesReturn, and REFRESH_INVENTORY is broadcast to connected clients
 * only after they return, so a failed write sends no refresh. Reads reuse loadSaleData and the
 * paging helpers, and the browse routes report an older record through response headers. Creating,
 * printing and browsing need CREATE_SALE; looking sales up recently, by IMEI or by id needs
 * PROCESS_RETURN.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Permission
import com.soldavel.mppos.QuickSaleRequest
import com.soldavel.mppos.ReturnInvoiceRequest
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.database.DatabaseFactory.dbQuery
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.utils.ConnectionManager
import com.soldavel.mppos.utils.PdfGenerator
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * The caller's id comes from the JWT's userId claim. A call without a principal or without a
 * numeric claim gets 0.
 */
private fun ApplicationCall.userId() = principal<JWTPrincipal>()?.payload?.getClaim("userId")?.asInt() ?: 0

/**
 * Sales, quick sales, returns, receipts and the invoice and purchase history. Writes answer 500 with
 * the reason (a device not in stock, a known IMEI) and write nothing in that case.
 */
fun Route.salesRoutes() {
    post("/sales") {
        if (!call.checkPermission(Permission.CREATE_SALE)) { call.respond(HttpStatusCode.Forbidden); return@post }
        try {
            val data = call.receive<SaleData>()
            val userId = call.userId()
            // The new invoice id from insertSale is the response body, sent as plain text with 201
            // Created.
            val id = dbQuery { insertSale(data, userId) }
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            call.respondText(id.toString(), status = HttpStatusCode.Created)
        } catch (e: Exception) {
            // Any failure, including a body that receive cannot parse, becomes 500 with the
            // exception message as text.
            call.respondText(e.message ?: "Server Error", status = HttpStatusCode.InternalServerError)
        }
    }
    put("/sales/{id}") {
        if (!call.checkPermission(Permission.CREATE_SALE)) { call.respond(HttpStatusCode.Forbidden); return@put }
        // A missing or non-numeric id is answered with 400 before the body is read.
        val id = call.parameters["id"]?.toIntOrNull() ?: return@put call.respond(HttpStatusCode.BadRequest)
        try {
            val data = call.receive<SaleData>()
            val userId = call.request.queryParameters["userId"]?.toIntOrNull() ?: call.userId()
            // When updateSale returns false, the answer is 404 and no broadcast is sent.
            if (!dbQuery { updateSale(id, data, userId) }) return@put call.respond(HttpStatusCode.NotFound)
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            call.respond(HttpStatusCode.OK)
        } catch (e: Exception) {
            call.respondText(e.message ?: "Server Error", status = HttpStatusCode.InternalServerError)
        }
    }
    post("/sales/quick") {
        if (!call.checkPermission(Permission.CREATE_SALE)) { call.respond(HttpStatusCode.Forbidden); return@post }
        try {
            val request = call.receive<QuickSaleRequest>()
            val userId = call.userId()
            val id = dbQuery { insertQuickSale(request, userId) }
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            call.respondText(id.toString(), status = HttpStatusCode.Created)
        } catch (e: Exception) {
            call.respondText(e.message ?: "Server Error", status = HttpStatusCode.InternalServerError)
        }
    }
    post("/sales/return") {
        if (!call.checkPermission(Permission.PROCESS_RETURN)) { call.respond(HttpStatusCode.Forbidden); return@post }
        try {
            val request = call.receive<ReturnInvoiceRequest>()
            val userId = call.userId()
            // A null result from insertSalesReturn is answered with 404 and sends no broadcast.
            val id = dbQuery { insertSalesReturn(request, userId) } ?: return@post call.respond(HttpStatusCode.NotFound)
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            call.respondText(id.toString(), status = HttpStatusCode.Created)
        } catch (e: Exception) {
            call.respondText(e.message ?: "Server Error", status = HttpStatusCode.InternalServerError)
        }
    }
    get("/sales/{id}/pdf") {
        if (!call.checkPermission(Permission.CREATE_SALE)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val id = call.parameters["id"]?.toIntOrNull() ?: return@get call.respond(HttpStatusCode.BadRequest)
        // Each lookup is its own dbQuery. The invoice is loaded first, so a missing one ends in
        // 404 before any names are looked up.
        val data = dbQuery { loadSaleData(id) } ?: return@get call.respond(HttpStatusCode.NotFound)
        val productNames = dbQuery {
            // One query fetches the names of every product on the invoice, keyed by product id for
            // the PDF generator.
            ProductDefinitions.selectAll().where { ProductDefinitions.id inList data.items.map { it.productId } }
                .associate { it[ProductDefinitions.id] to it[ProductDefinitions.name] }
        }
        // A sale that names its customer by id prints that contact's name.
        val customerName = data.invoice.customerName ?: data.invoice.contactId?.let { contactId ->
            dbQuery { Contacts.selectAll().where { Contacts.id eq contactId }.singleOrNull()?.get(Contacts.name) }
        }
        // The copy carries the resolved customer name into the PDF only; the stored invoice is not
        // changed.
        val pdf = PdfGenerator.generateInvoiceReceiptPdf(data.invoice.copy(customerName = customerName), data.items, productNames, data.payments, data.cheques, loadStoreInfo())
        call.respondBytes(pdf, ContentType.Application.Pdf)
    }
    // The invoice at ?offset= (0 = newest); the X-Has-Older header tells whether one is older.
    get("/sales/browse") {
        if (!call.checkPermission(Permission.CREATE_SALE)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val offset = call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
        // An offset past the oldest invoice gives null and so 404. A missing or non-numeric offset
        // means 0.
        val (data, hasOlder) = dbQuery { saleDataAt(offset) } ?: return@get call.respond(HttpStatusCode.NotFound)
        call.response.header("X-Has-Older", hasOlder.toString())
        call.respond(data)
    }
    get("/sales/recent") {
        if (!call.checkPermission(Permission.PROCESS_RETURN)) { call.respond(HttpStatusCode.Forbidden); return@get }
        // A fixed window of the 50 newest invoices, as invoice headers only.
        call.respond(dbQuery { recentInvoices(50) })
    }
    get("/sales/imei/{imei}") {
        if (!call.checkPermission(Permission.PROCESS_RETURN)) { call.respond(HttpStatusCode.Forbidden); return@get }
        // The route pattern guarantees the imei segment is present, and trim drops surrounding
        // whitespace before the lookup.
        val imei = call.parameters["imei"]!!.trim()
        val data = dbQuery { saleDataByImei(imei) } ?: return@get call.respond(HttpStatusCode.NotFound)
        call.respond(data)
    }
    get("/sales/{id}") {
        if (!call.checkPermission(Permission.PROCESS_RETURN)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val id = call.parameters["id"]?.toIntOrNull() ?: return@get call.respond(HttpStatusCode.BadRequest)
        val data = dbQuery { loadSaleData(id) } ?: return@get call.respond(HttpStatusCode.NotFound)
        call.respond(data)
    }
    // The purchase at ?offset= (0 = newest) as a BatchStockRequest; X-Purchase-Number and
    // X-Has-Older headers carry its number and whether one is older.
    get("/purchases/browse") {
        if (!call.checkPermission(Permission.ADD_STOCK)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val offset = call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
        // The body is the BatchStockRequest alone, so the purchase number and the older flag
        // travel as headers. An offset past the oldest purchase is answered with 404.
        val (batch, number, hasOlder) = dbQuery { purchaseAt(offset) } ?: return@get call.respond(HttpStatusCode.NotFound)
        call.response.header("X-Purchase-Number", number)
        call.response.header("X-Has-Older", hasOlder.toString())
        call.respond(batch)
    }
}
