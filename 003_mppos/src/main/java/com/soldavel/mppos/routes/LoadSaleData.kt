/*
 * Reads sales and purchases back out of the database for the routes. Invoice rows become Invoice
 * values through toInvoice, and loadSaleData gathers one invoice with its lines, payments and
 * cheques into a SaleData. saleDataAt and purchaseAt page through history newest first by offset,
 * and saleDataByImei finds the last invoice that sold a given device. Each function runs plain
 * Exposed queries, so it has to be called inside a transaction, as the routes do with dbQuery.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.BatchStockRequest
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * A stored payment method that names no PaymentMethod constant reads as CASH, so one bad value
 * does not fail the whole load.
 */
internal fun ResultRow.toInvoice() = Invoice(
    id = this[Invoices.id],
    invoiceNumber = this[Invoices.invoiceNumber],
    dateTime = this[Invoices.dateTime],
    totalAmount = this[Invoices.totalAmount],
    discount = this[Invoices.discount],
    finalAmount = this[Invoices.finalAmount],
    paymentMethod = try { PaymentMethod.valueOf(this[Invoices.paymentMethod]) } catch (_: Exception) { PaymentMethod.CASH },
    sellerId = this[Invoices.sellerId],
    contactId = this[Invoices.contactId],
    customerName = this[Invoices.customerName]
)

/**
 * An invoice with its items, payments and cheques; null when there is no such invoice.
 */
fun loadSaleData(invoiceId: Int): SaleData? {
    // The invoice is looked up first, so a missing invoice returns null before the three child
    // queries run.
    val invoice = Invoices.selectAll().where { Invoices.id eq invoiceId }.singleOrNull()?.toInvoice() ?: return null
    // Lines come back in ascending id order, so repeated loads list them the same way; payments
    // and cheques below have no ordering.
    val items = InvoiceItems.selectAll().where { InvoiceItems.invoiceId eq invoiceId }.orderBy(InvoiceItems.id).map {
        InvoiceItem(it[InvoiceItems.id], invoiceId, it[InvoiceItems.productId], it[InvoiceItems.stockItemId],
            it[InvoiceItems.quantity], it[InvoiceItems.unitPrice], it[InvoiceItems.totalPrice])
    }
    val payments = InvoicePayments.selectAll().where { InvoicePayments.invoiceId eq invoiceId }.map {
        InvoicePayment(it[InvoicePayments.id], invoiceId, it[InvoicePayments.amount],
            try { PaymentMethod.valueOf(it[InvoicePayments.method]) } catch (_: Exception) { PaymentMethod.CASH })
    }
    // Unknown status or type strings fall back to PENDING and INCOMING. invoiceId is taken from
    // the argument rather than read from the row.
    val cheques = Cheques.selectAll().where { Cheques.invoiceId eq invoiceId }.map {
        Cheque(
            id = it[Cheques.id],
            chequeNumber = it[Cheques.chequeNumber],
            bankId = it[Cheques.bankId],
            amount = it[Cheques.amount],
            dueDate = it[Cheques.dueDate],
            status = try { ChequeStatus.valueOf(it[Cheques.status]) } catch (_: Exception) { ChequeStatus.PENDING },
            type = try { ChequeType.valueOf(it[Cheques.type]) } catch (_: Exception) { ChequeType.INCOMING },
            contactId = it[Cheques.contactId],
            invoiceId = invoiceId,
            notes = it[Cheques.notes]
        )
    }
    return SaleData(invoice, items, cheques, payments)
}

/**
 * The invoice at offset (0 = newest) and whether an older one exists.
 */
fun saleDataAt(offset: Int): Pair<SaleData, Boolean>? {
    // Sorting by id after dateTime gives invoices with the same timestamp a fixed order, so an
    // offset names one row while nothing is added. An offset past the last invoice yields no row
    // and so null.
    val id = Invoices.select(Invoices.id).orderBy(Invoices.dateTime to SortOrder.DESC, Invoices.id to SortOrder.DESC)
        .limit(1).offset(offset.toLong()).singleOrNull()?.get(Invoices.id) ?: return null
    // An older invoice exists when there are more rows than offset + 1. With 3 invoices, offset 1
    // gives 3 > 2, true, and offset 2 gives 3 > 3, false.
    return loadSaleData(id)!! to (Invoices.selectAll().count() > offset + 1)
}

/**
 * The newest limit invoices, in the same order as saleDataAt, without their items, payments or
 * cheques.
 */
fun recentInvoices(limit: Int): List<Invoice> =
    Invoices.selectAll().orderBy(Invoices.dateTime to SortOrder.DESC, Invoices.id to SortOrder.DESC).limit(limit).map { it.toInvoice() }

/**
 * The newest sale of the device with this serial (either IMEI).
 */
fun saleDataByImei(serial: String): SaleData? {
    // A serial may match several stock rows, in either serial column, so all of their ids are
    // collected.
    val stockIds = StockItems.select(StockItems.id)
        .where { (StockItems.serialNumber eq serial) or (StockItems.serialNumber2 eq serial) }.map { it[StockItems.id] }
    // Returning here keeps the next query from running with an empty id list.
    if (stockIds.isEmpty()) return null
    // The sale line with the highest id among those stock items decides which invoice counts as
    // newest, not the invoice date.
    val invoiceId = InvoiceItems.select(InvoiceItems.invoiceId).where { InvoiceItems.stockItemId inList stockIds }
        .orderBy(InvoiceItems.id to SortOrder.DESC).limit(1).singleOrNull()?.get(InvoiceItems.invoiceId) ?: return null
    return loadSaleData(invoiceId)
}

/**
 * The purchase at offset (0 = newest) as the batch it was: its stock items, amount paid and notes;
 * with its number and whether an older one exists. Cheques and the payment method are not linked
 * to a purchase row, so they are left at their defaults.
 */
fun purchaseAt(offset: Int): Triple<BatchStockRequest, String, Boolean>? {
    // Purchases use the same newest-first ordering and offset paging as saleDataAt.
    val row = Purchases.selectAll().orderBy(Purchases.dateTime to SortOrder.DESC, Purchases.id to SortOrder.DESC)
        .limit(1).offset(offset.toLong()).singleOrNull() ?: return null
    val items = StockItems.selectAll().where { StockItems.purchaseId eq row[Purchases.id] }.orderBy(StockItems.id).map { it.toStockItem() }
    val batch = BatchStockRequest(items, amountPaid = row[Purchases.amountPaid], notes = row[Purchases.notes])
    // With 4 purchases, offset 3 gives 4 > 4, false, so that purchase is the oldest.
    return Triple(batch, row[Purchases.purchaseNumber], Purchases.selectAll().count() > offset + 1)
}
