/*
 * Writes sales, sale edits, quick sales and returns to the tables with Exposed, inside a
 * transaction the caller opens. insertSale and updateSale share writeSaleLines, which sells stock
 * and stores items, split payments and incoming cheques for an invoice id. updateSale first undoes
 * the old lines by restocking them and deleting their rows. insertQuickSale builds a one-item
 * purchase and a one-item sale and passes them through the same functions, and insertSalesReturn
 * restocks the returned lines.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.BatchStockRequest
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.QuickSaleRequest
import com.soldavel.mppos.ReturnInvoiceRequest
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoiceLogs
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.SalesReturnItems
import com.soldavel.mppos.database.tables.SalesReturns
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Writes a new invoice dated now, sold by sellerId, with its lines; returns its id.
 */
fun insertSale(data: SaleData, sellerId: Int): Int {
    val inv = data.invoice
    val invoiceId = Invoices.insert {
        // A blank number becomes "INV-" followed by the current epoch milliseconds; a given number
        // is stored as is.
        it[invoiceNumber] = inv.invoiceNumber.ifBlank { "INV-${System.currentTimeMillis()}" }
        // The date is the server's clock at insert time; any date in the request is ignored.
        it[dateTime] = System.currentTimeMillis()
        it[totalAmount] = inv.totalAmount
        it[discount] = inv.discount
        it[finalAmount] = inv.finalAmount
        it[paymentMethod] = inv.paymentMethod.name
        // The seller comes from the parameter, not from the request's invoice.
        it[Invoices.sellerId] = sellerId
        it[contactId] = inv.contactId
        it[customerName] = inv.customerName
    }[Invoices.id]
    // Called after the invoice insert because every line row needs the generated invoiceId.
    writeSaleLines(invoiceId, inv.contactId, data)
    return invoiceId
}

/**
 * Items (taken out of stock), split payments and incoming cheques of the customer.
 */
private fun writeSaleLines(invoiceId: Int, customerId: Int?, data: SaleData) {
    for (item in data.items) {
        // Stock is taken out before the item row is written, one call per item.
        sellStock(item)
        InvoiceItems.insert {
            // The invoice id comes from the parameter, not from item.invoiceId, which is why the
            // quick sale can pass 0 there.
            it[InvoiceItems.invoiceId] = invoiceId
            it[productId] = item.productId
            it[stockItemId] = item.stockItemId
            it[quantity] = item.quantity
            it[unitPrice] = item.unitPrice
            it[totalPrice] = item.totalPrice
        }
    }
    for (p in data.payments) {
        InvoicePayments.insert {
            it[InvoicePayments.invoiceId] = invoiceId
            it[amount] = p.amount
            it[method] = p.method.name
        }
    }
    for (c in data.cheques) {
        Cheques.insert {
            it[chequeNumber] = c.chequeNumber
            it[bankId] = c.bankId
            it[amount] = c.amount
            it[dueDate] = c.dueDate
            it[status] = c.status.name
            // Cheques taken with a sale are always INCOMING and linked to the customer, who may be
            // null.
            it[type] = "INCOMING"
            it[contactId] = customerId
            it[Cheques.invoiceId] = invoiceId
            it[notes] = c.notes
        }
    }
}

/**
 * Replaces an invoice's lines: the old items go back to stock, the new ones are sold, and an
 * InvoiceLogs row records who changed the totals. False when there is no such invoice; an invoice
 * with returns is refused, since the returns point at its item rows.
 */
fun updateSale(invoiceId: Int, data: SaleData, userId: Int): Boolean {
    // The old row is kept for its number and final amount, which the update below overwrites.
    val old = Invoices.selectAll().where { Invoices.id eq invoiceId }.singleOrNull() ?: return false
    // Throws rather than returning false, so an invoice with returns stops here before any line is
    // restocked or deleted.
    if (SalesReturns.selectAll().where { SalesReturns.originalInvoiceId eq invoiceId }.count() > 0) {
        throw Exception("Invoice ${old[Invoices.invoiceNumber]} has returns and can't be edited!")
    }
    // Restocks from the stored rows before deleting them; the product, stock item and quantity are
    // read from those rows.
    for (row in InvoiceItems.selectAll().where { InvoiceItems.invoiceId eq invoiceId }) {
        restock(row[InvoiceItems.productId], row[InvoiceItems.stockItemId], row[InvoiceItems.quantity])
    }
    InvoiceItems.deleteWhere { InvoiceItems.invoiceId eq invoiceId }
    InvoicePayments.deleteWhere { InvoicePayments.invoiceId eq invoiceId }
    // Only INCOMING cheques of this invoice are removed, matching what writeSaleLines writes back
    // below.
    Cheques.deleteWhere { (Cheques.invoiceId eq invoiceId) and (Cheques.type eq "INCOMING") }

    val inv = data.invoice
    // dateTime and sellerId are not in the update, so the edited invoice keeps its original date
    // and seller.
    Invoices.update({ Invoices.id eq invoiceId }) {
        // A blank new number keeps the old one.
        it[invoiceNumber] = inv.invoiceNumber.ifBlank { old[invoiceNumber] }
        it[totalAmount] = inv.totalAmount
        it[discount] = inv.discount
        it[finalAmount] = inv.finalAmount
        it[paymentMethod] = inv.paymentMethod.name
        it[contactId] = inv.contactId
        it[customerName] = inv.customerName
    }
    writeSaleLines(invoiceId, inv.contactId, data)
    InvoiceLogs.insert {
        it[InvoiceLogs.invoiceId] = invoiceId
        it[InvoiceLogs.userId] = userId
        it[action] = "UPDATE"
        // Uses the final amount read before the update. Editing from 100.0 to 90.0 with two items
        // logs "Total 100.0 -> 90.0, 2 items".
        it[details] = "Total ${old[Invoices.finalAmount]} -> ${inv.finalAmount}, ${data.items.size} items"
        it[dateTime] = System.currentTimeMillis()
    }
    return true
}

/**
 * Buys one device from the supplier (a purchase of one item through postBatchPurchase, so a known
 * IMEI is refused there) and sells it at once; returns the new invoice id.
 */
fun insertQuickSale(request: QuickSaleRequest, userId: Int): Int {
    val device = StockItem(
        productId = request.productId,
        supplierId = request.supplierId,
        serialNumber = request.imei1,
        serialNumber2 = request.imei2?.ifBlank { null },
        costPrice = request.costPrice,
        sellingPrice = request.sellingPrice
    )
    // The one device goes in both the item list and the request, with an empty list and 0f as the
    // other arguments.
    postBatchPurchase(listOf(device), emptyList(), 0f, userId, BatchStockRequest(listOf(device), notes = "Quick Sale"))
    // single() throws if no stock row, or more than one, has this first IMEI.
    val stockItemId = StockItems.selectAll().where { StockItems.serialNumber eq request.imei1 }.single()[StockItems.id]

    // Number prefix QS- with the current milliseconds. Total and final are both the selling price,
    // so the sale has no discount.
    val invoice = Invoice(
        invoiceNumber = "QS-${System.currentTimeMillis()}",
        totalAmount = request.sellingPrice,
        finalAmount = request.sellingPrice,
        paymentMethod = request.paymentMethod,
        contactId = request.customerId,
        customerName = request.customerName
    )
    // insertSale writes the new invoice's id into the item row, so invoiceId 0 here is never
    // stored.
    val item = InvoiceItem(invoiceId = 0, productId = request.productId, stockItemId = stockItemId, quantity = 1,
        unitPrice = request.sellingPrice, totalPrice = request.sellingPrice)
    // A received amount of 0 or less writes no payment row; 50 received writes one payment of 50
    // in the sale's method.
    val payments = if (request.amountReceived > 0) listOf(InvoicePayment(amount = request.amountReceived, method = request.paymentMethod)) else emptyList()
    // The user who made the quick sale is stored as the seller.
    return insertSale(SaleData(invoice, listOf(item), payments = payments), userId)
}

/**
 * Records a return of some lines of an invoice with its refund, and puts the lines back in stock.
 * Null when there is no such invoice.
 */
fun insertSalesReturn(request: ReturnInvoiceRequest, userId: Int): Int? {
    // Only checks that the invoice exists; its row isn't used afterwards.
    Invoices.selectAll().where { Invoices.id eq request.invoiceId }.singleOrNull() ?: return null
    val returnId = SalesReturns.insert {
        // The return number is "RET-" plus the current milliseconds, the same scheme as invoice
        // numbers.
        it[returnNumber] = "RET-${System.currentTimeMillis()}"
        it[originalInvoiceId] = request.invoiceId
        it[SalesReturns.userId] = userId
        it[dateTime] = System.currentTimeMillis()
        it[totalRefunded] = request.refundAmount
        it[paymentMethod] = request.refundMethod.name
        it[notes] = request.notes
    }[SalesReturns.id]
    for (r in request.items) {
        // Each returned line must belong to this invoice; otherwise the call throws after the
        // return header and any earlier lines are already written.
        val line = InvoiceItems.selectAll()
            .where { (InvoiceItems.id eq r.invoiceItemId) and (InvoiceItems.invoiceId eq request.invoiceId) }
            .singleOrNull() ?: throw Exception("Item ${r.invoiceItemId} is not on invoice ${request.invoiceId}!")
        // The stock id stored on the invoice line wins; the request's stock id is used only when
        // the line has none.
        val stockItemId = line[InvoiceItems.stockItemId] ?: r.stockItemId
        SalesReturnItems.insert {
            it[SalesReturnItems.returnId] = returnId
            it[originalInvoiceItemId] = r.invoiceItemId
            it[SalesReturnItems.stockItemId] = stockItemId
            it[quantity] = r.quantity
        }
        // Restocks the requested quantity under the product from the invoice line, not from the
        // request.
        restock(line[InvoiceItems.productId], stockItemId, r.quantity)
    }
    return returnId
}
