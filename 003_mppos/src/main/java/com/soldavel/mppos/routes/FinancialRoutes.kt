/*
 * Registers the HTTP routes for banks, cheques, contact balances and statements, and supplier and
 * customer payments, and delegates the storage work to helper functions. Every handler except the
 * bank listing checks a permission first and answers 403 if it fails. The statement handlers build
 * a contact's ledger with getTransactionsForContact and pass it to PdfGenerator or ExcelGenerator.
 * getTransactionsForContact gathers purchases, invoices, returns, payments and cheques inside one
 * dbQuery and returns them newest first.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Bank
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.CustomerPayment
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.FinancialTransactionType
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.Permission
import com.soldavel.mppos.SupplierTransaction
import com.soldavel.mppos.database.DatabaseFactory.dbQuery
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Payments
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.SalesReturns
import com.soldavel.mppos.database.tables.SupplierTransactions
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.utils.ExcelGenerator
import com.soldavel.mppos.utils.PdfGenerator

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.notInList
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Each handler returns as soon as it has answered a failed check, so no later step runs after a
 * 403 or 400 reply.
 */
fun Route.financialRoutes() {
    // --- Banks ---
    get("/banks") {
        // Any signed-in user may list banks: the cheque dialog of sales and purchases picks from them.
        val banks = loadBanks()
        call.respond(banks)
    }
    post("/banks") {
        if (!call.checkPermission(Permission.MANAGE_SETTINGS)) { call.respond(HttpStatusCode.Forbidden); return@post }
        val bank = call.receive<Bank>()
        // The reply is a copy of the received bank with the id from the insert, so the client gets
        // the key of the new row whatever id the body carried.
        val newId = dbQuery { insertBank(bank) }
        call.respond(bank.copy(id = newId))
    }

    // --- Cheques ---
    get("/cheques") {
        if (!call.checkPermission(Permission.VIEW_CHEQUES)) { call.respond(HttpStatusCode.Forbidden); return@get }
        // Type and status are read as raw strings and are null when absent. They go to
        // queryCheques without any validation in this handler.
        val type = call.request.queryParameters["type"]
        val status = call.request.queryParameters["status"]
        val cheques = dbQuery { queryCheques(type, status) }
        call.respond(cheques)
    }
    post("/cheques") {
        if (!call.checkPermission(Permission.MANAGE_CHEQUES)) { call.respond(HttpStatusCode.Forbidden); return@post }
        val cheque = call.receive<Cheque>()
        val newId = dbQuery { insertCheque(cheque) }
        call.respond(cheque.copy(id = newId))
    }
    put("/cheques/{id}/status") {
        if (!call.checkPermission(Permission.MANAGE_CHEQUES)) { call.respond(HttpStatusCode.Forbidden); return@put }
        val id = call.parameters["id"]?.toIntOrNull()
        if (id == null) { call.respond(HttpStatusCode.BadRequest); return@put }
        // The whole request body is read as a string and becomes the new status.
        val newStatus = call.receive<String>()
        dbQuery { updateChequeStatus(id, newStatus) }
        call.respond(HttpStatusCode.OK)
    }

    // --- Financial Reports ---
    get("/contacts/balances") {
        if (!call.checkPermission(Permission.VIEW_ACCOUNTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        // Uppercasing makes "supplier" and "SUPPLIER" select the same rows.
        val type = call.request.queryParameters["type"]?.uppercase()
        val balances = contactBalances(type)
        call.respond(balances)
    }
    get("/contacts/{id}/transactions") {
        if (!call.checkPermission(Permission.VIEW_ACCOUNTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        // A missing or non-numeric id gives 400 before any query runs.
        val contactId = call.parameters["id"]?.toIntOrNull() ?: run {
            call.respond(HttpStatusCode.BadRequest)
            return@get
        }
        
        val txs = getTransactionsForContact(contactId)
        call.respond(txs)
    }
    
    get("/contacts/{id}/statement/pdf") {
        if (!call.checkPermission(Permission.VIEW_ACCOUNTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val contactId = call.parameters["id"]?.toIntOrNull() ?: run {
            call.respond(HttpStatusCode.BadRequest)
            return@get
        }
        
        // The contact is looked up first so an unknown id gives 404. getTransactionsForContact
        // would otherwise just return an empty list and produce an empty statement.
        val contact = contactById(contactId) ?: run {
            call.respond(HttpStatusCode.NotFound)
            return@get
        }
        val txs = getTransactionsForContact(contactId)
        // Only the PDF statement uses the store details. The Excel handler below skips this
        // lookup.
        val storeInfo = loadStoreInfo()
        
        val pdfBytes = PdfGenerator.generateContactStatementPdf(contact, txs, storeInfo)
        
        call.respondBytes(pdfBytes, ContentType.Application.Pdf)
    }
    
    get("/contacts/{id}/statement/excel") {
        if (!call.checkPermission(Permission.VIEW_ACCOUNTS)) { call.respond(HttpStatusCode.Forbidden); return@get }
        val contactId = call.parameters["id"]?.toIntOrNull() ?: run {
            call.respond(HttpStatusCode.BadRequest)
            return@get
        }
        
        val contact = contactById(contactId) ?: run {
            call.respond(HttpStatusCode.NotFound)
            return@get
        }
        val txs = getTransactionsForContact(contactId)
        
        val excelBytes = ExcelGenerator.generateContactStatementExcel(contact, txs)
        
        // This is the MIME type of an .xlsx workbook.
        call.respondBytes(excelBytes, ContentType("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
    }
    
    // --- Payments ---
    post("/suppliers/payment") {
        if (!call.checkPermission(Permission.MANAGE_ACCOUNTS)) { call.respond(HttpStatusCode.Forbidden); return@post }
        val trans = call.receive<SupplierTransaction>()
        val principal = call.principal<JWTPrincipal>()
        // The acting user comes from the JWT "userId" claim. It falls back to 0 when there is no
        // principal or the claim is missing or not an int.
        val userId = principal?.payload?.getClaim("userId")?.asInt() ?: 0
        insertSupplierPayment(trans, userId)
        call.respond(HttpStatusCode.Created)
    }
    post("/customers/payment") {
        if (!call.checkPermission(Permission.MANAGE_ACCOUNTS)) { call.respond(HttpStatusCode.Forbidden); return@post }
        val trans = call.receive<CustomerPayment>()
        // Unlike the supplier payment, no user id is passed here.
        insertCustomerPayment(trans)
        call.respond(HttpStatusCode.Created)
    }
}

/**
 * All the reads run in one dbQuery. An unknown contact id returns an empty list at once.
 */
private suspend fun getTransactionsForContact(contactId: Int): List<FinancialTransaction> = dbQuery {
    val txs = mutableListOf<FinancialTransaction>()
    val row = Contacts.selectAll().where { Contacts.id eq contactId }.singleOrNull() ?: return@dbQuery emptyList()
    // A type string that matches no ContactType is treated as CUSTOMER, so such a contact gets
    // only the customer-side lines.
    val contactType = try { ContactType.valueOf(row[Contacts.type]) } catch (e: Exception) { ContactType.CUSTOMER }
    val name = row[Contacts.name]
    // The opening balance is a line of its own so the lines add up to the balance that
    // contactBalances reports.
    val opening = row[Contacts.openingBalance]
    // A negative opening balance is kept as well; only exactly zero is skipped.
    if (opening != 0f) {
        // A supplier's opening balance is a PURCHASE line, and a CUSTOMER or BOTH contact's is a
        // SALE line, dated at the contact's creation. For example, an opening of 500 for a
        // supplier gives a 500 PURCHASE line "Opening Balance".
        val openingType = if (contactType == ContactType.SUPPLIER) FinancialTransactionType.PURCHASE else FinancialTransactionType.SALE
        txs.add(FinancialTransaction(openingType, opening, row[Contacts.createdAt], "Opening Balance", null, name, null))
    }
    
    // A BOTH contact passes this check and the customer check below, so it gets both sets of
    // lines.
    if (contactType == ContactType.SUPPLIER || contactType == ContactType.BOTH) {
        Purchases.selectAll().where { Purchases.supplierId eq contactId }.forEach {
            txs.add(FinancialTransaction(FinancialTransactionType.PURCHASE, it[Purchases.totalAmount].toFloat(), it[Purchases.dateTime], "Purchase #${it[Purchases.purchaseNumber]}", null, name, null))
        }
        // Only rows of type "PAYMENT" are listed; other supplier transaction types do not appear
        // in the statement.
        SupplierTransactions.selectAll().where { (SupplierTransactions.supplierId eq contactId) and (SupplierTransactions.type eq "PAYMENT") }.forEach {
            // A stored method that is not a PaymentMethod name is shown as CASH.
            val method = try { PaymentMethod.valueOf(it[SupplierTransactions.paymentMethod]) } catch (e: Exception) { PaymentMethod.CASH }
            txs.add(FinancialTransaction(FinancialTransactionType.SUPPLIER_PAYMENT, it[SupplierTransactions.amount].toFloat(), it[SupplierTransactions.dateTime], it[SupplierTransactions.notes] ?: "Payment to Supplier", null, name, null, method))
        }
    }
    if (contactType == ContactType.CUSTOMER || contactType == ContactType.BOTH) {
        Invoices.selectAll().where { Invoices.contactId eq contactId }.forEach {
            txs.add(FinancialTransaction(FinancialTransactionType.SALE, it[Invoices.finalAmount].toFloat(), it[Invoices.dateTime], "Invoice #${it[Invoices.invoiceNumber]}", null, name, null))
        }
        // Returns are tied to the contact through their original invoice. The inner join drops any
        // return whose invoice row is not found.
        SalesReturns.join(Invoices, JoinType.INNER, SalesReturns.originalInvoiceId, Invoices.id).selectAll().where { Invoices.contactId eq contactId }.forEach {
            txs.add(FinancialTransaction(FinancialTransactionType.RETURN, it[SalesReturns.totalRefunded], it[SalesReturns.dateTime], "Return #${it[SalesReturns.returnNumber]} (Invoice #${it[Invoices.invoiceNumber]})", null, name, null))
        }
        // The invoice ids are fetched separately so the payment query runs only when the contact
        // has invoices.
        val invoiceIds = Invoices.select(Invoices.id).where { Invoices.contactId eq contactId }.map { it[Invoices.id] }
        if (invoiceIds.isNotEmpty()) {
            InvoicePayments.selectAll().where { InvoicePayments.invoiceId inList invoiceIds }.forEach {
                // One lookup per payment row; payments carry no date of their own, so they take their
                // invoice's. If the invoice row is gone the description reads "Invoice #Unknown".
                val inv = Invoices.select(Invoices.invoiceNumber, Invoices.dateTime).where { Invoices.id eq it[InvoicePayments.invoiceId] }.singleOrNull()
                val invNo = inv?.get(Invoices.invoiceNumber) ?: "Unknown"
                val method = try { PaymentMethod.valueOf(it[InvoicePayments.method]) } catch (e: Exception) { PaymentMethod.CASH }
                // When the invoice is missing, the date falls back to 0L, so the line sorts last
                // in the newest-first order.
                txs.add(FinancialTransaction(FinancialTransactionType.CUSTOMER_PAYMENT, it[InvoicePayments.amount].toFloat(), inv?.get(Invoices.dateTime) ?: 0L, "Payment for Invoice #$invNo", null, name, null, method))
            }
        }
        // Bounced and cancelled cheques paid nothing, as in contactBalances.
        Cheques.selectAll().where { (Cheques.contactId eq contactId) and (Cheques.type eq "INCOMING") and (Cheques.status notInList unpaidChequeStatuses) }.forEach {
            // Incoming cheques are dated by their due date, not by when they were received.
            txs.add(FinancialTransaction(FinancialTransactionType.CUSTOMER_PAYMENT, it[Cheques.amount].toFloat(), it[Cheques.dueDate], "Cheque #${it[Cheques.chequeNumber]}", null, name, null, PaymentMethod.CHEQUE))
        }
        // Only INCOMING rows count as customer receipts. A row without notes gets the default
        // receipt-voucher description.
        Payments.selectAll().where { (Payments.contactId eq contactId) and (Payments.type eq "INCOMING") }.forEach {
            val method = try { PaymentMethod.valueOf(it[Payments.paymentMethod]) } catch (e: Exception) { PaymentMethod.CASH }
            txs.add(FinancialTransaction(FinancialTransactionType.CUSTOMER_PAYMENT, it[Payments.amount].toFloat(), it[Payments.date], it[Payments.notes] ?: "Customer Receipt Voucher (سند قبض)", null, name, null, method))
        }
    }
    // Newest first. Lines with equal timestamps keep the order they were added in, because
    // sortedByDescending is stable.
    txs.sortedByDescending { it.dateTime }
}
