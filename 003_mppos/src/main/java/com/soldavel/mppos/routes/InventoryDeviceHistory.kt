/*
 * Finds a device by either of its two serial numbers and assembles its full history: the stock
 * record, product, supplier, sale invoice, customer, and the stock items it replaced and was
 * replaced by. Each related record comes from a separate query keyed on ids read from earlier
 * rows, so the order is fixed: stock row, then invoice item, then invoice, then customer. Rows are
 * then mapped into domain objects, with unknown enum text falling back to a fixed default. A
 * warranty status string is derived from the replacement links and the sale date.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.DeviceHistory
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.ItemCondition
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.selectAll

// ================================
// Device History
// ================================

internal suspend fun findDeviceHistory(serial: String): DeviceHistory? = dbQuery {
    // 1. Find StockItem
    val stockRow = StockItems.selectAll()
        .where { (StockItems.serialNumber eq serial) or (StockItems.serialNumber2 eq serial) }
        .singleOrNull() ?: return@dbQuery null

    // The product id must match a ProductDefinitions row, because that lookup uses single(), which
    // throws when no row is found rather than returning null.
    val productId = stockRow[StockItems.productId]
    val supplierId = stockRow[StockItems.supplierId]

    // 2. Fetch related data
    val productRow = ProductDefinitions.selectAll().where { ProductDefinitions.id eq productId }.single()
    // The supplier is optional both ways: a null supplierId and an id with no matching contact
    // both give a null supplier instead of an error.
    val supplierRow = supplierId?.let {
        Contacts.selectAll().where { Contacts.id eq it }.singleOrNull()
    }

    // This is the id of the stock item this device replaced. It is used both to find a sale to
    // inherit and to load the replaced item itself.
    val replacedFromId = stockRow[StockItems.replacedItemId]
    // Find InvoiceItem referencing this StockItem
    var invItemRow = InvoiceItems.selectAll().where { InvoiceItems.stockItemId eq stockRow[StockItems.id] }.singleOrNull()

    // If not found, check if previous item (replacedFromId) was sold (i.e., match this replacement to that sale)
    if (invItemRow == null && replacedFromId != null) {
         // The fallback goes back only one step. If A was sold, B replaced A and C replaced B,
         // then a lookup of C checks C's and B's invoice items but never A's, so no sale is found.
         invItemRow = InvoiceItems.selectAll().where { InvoiceItems.stockItemId eq replacedFromId }.singleOrNull()
    }

    // The invoice id comes from the matched invoice item. That item may belong to the replaced
    // device rather than this one.
    val invoiceRow = invItemRow?.let {
        Invoices.selectAll().where { Invoices.id eq it[InvoiceItems.invoiceId] }.singleOrNull()
    }
    val customerRow = invoiceRow?.let {
        // A sale without a contact id yields no customer Contact, even though the invoice's
        // customerName may still hold a name.
        val cId = it[Invoices.contactId]
        if (cId != null) {
            Contacts.selectAll().where { Contacts.id eq cId }.singleOrNull()
        } else null
    }

    // The item this one replaced, if any
    val replacedFromRow = replacedFromId?.let {
        // A dangling replacedItemId gives a null replacedFrom while still marking the status as a
        // replacement.
        StockItems.selectAll().where { StockItems.id eq it }.singleOrNull()
    }

    // The item that replaced this one, if any
    val currentId = stockRow[StockItems.id]
    // Kotlin's singleOrNull returns null when zero rows or more than one row match. If two items
    // both name this one as replaced, the device is reported as though nothing replaced it, and
    // the serial lookup above likewise returns no history when two items share a serial.
    val nextReplacementRow = StockItems.selectAll().where { StockItems.replacedItemId eq currentId }.singleOrNull()

    // Build Result
    val item = StockItem(
        id = stockRow[StockItems.id],
        productId = productId,
        supplierId = supplierId,
        serialNumber = stockRow[StockItems.serialNumber],
        serialNumber2 = stockRow[StockItems.serialNumber2],
        quantity = stockRow[StockItems.quantity],
        condition = try { ItemCondition.valueOf(stockRow[StockItems.condition]) } catch (_: Exception) { ItemCondition.NEW },
        status = try { ItemStatus.valueOf(stockRow[StockItems.status]) } catch (_: Exception) { ItemStatus.IN_STOCK },
        costPrice = stockRow[StockItems.costPrice],
        sellingPrice = stockRow[StockItems.sellingPrice],
        notes = stockRow[StockItems.notes],
        createdAt = stockRow[StockItems.createdAt],
        replacedItemId = replacedFromId,
        purchaseId = stockRow[StockItems.purchaseId]
    )

    // The product fields are copied straight from the row with no fallbacks, unlike the
    // enum-backed fields elsewhere.
    val productDef = ProductDefinition(
        id = productId,
        name = productRow[ProductDefinitions.name],
        brand = productRow[ProductDefinitions.brand],
        model = productRow[ProductDefinitions.model],
        isSerialized = productRow[ProductDefinitions.isSerialized]
    )

    // If the stored type text is not a ContactType name, valueOf throws and the type defaults to
    // SUPPLIER.
    val supplier = supplierRow?.let {
        Contact(
            id = it[Contacts.id],
            name = it[Contacts.name],
            phone = it[Contacts.phone],
            idNumber = it[Contacts.idNumber],
            type = try { ContactType.valueOf(it[Contacts.type]) } catch (_: Exception) { ContactType.SUPPLIER }
        )
    }

    // The sale date is read as epoch milliseconds here, since it is compared with
    // System.currentTimeMillis below. An unknown payment method text becomes CASH.
    val invoice = invoiceRow?.let {
        Invoice(
            id = it[Invoices.id],
            invoiceNumber = it[Invoices.invoiceNumber],
            dateTime = it[Invoices.dateTime],
            totalAmount = it[Invoices.totalAmount],
            discount = it[Invoices.discount],
            finalAmount = it[Invoices.finalAmount],
            paymentMethod = try { PaymentMethod.valueOf(it[Invoices.paymentMethod]) } catch (_: Exception) { PaymentMethod.CASH },
            sellerId = it[Invoices.sellerId],
            contactId = it[Invoices.contactId],
            customerName = it[Invoices.customerName]
        )
    }

    // This mapping matches the supplier mapping except that the fallback contact type is CUSTOMER.
    val customer = customerRow?.let {
        Contact(
            id = it[Contacts.id],
            name = it[Contacts.name],
            phone = it[Contacts.phone],
            idNumber = it[Contacts.idNumber],
            type = try { ContactType.valueOf(it[Contacts.type]) } catch (_: Exception) { ContactType.CUSTOMER }
        )
    }

    // Warranty status: one year from the sale date
    val now = System.currentTimeMillis()
    // This equals 31,536,000,000 ms. Leap days are not counted, so the warranty window is always
    // exactly 365 days.
    val warranty = 365L * 24 * 60 * 60 * 1000

    // Replacement takes precedence: a device that has been replaced reports that status even when
    // its sale is still within warranty.
    val status = when {
        nextReplacementRow != null -> "Replaced (Transfered to New SN)"
        invoice != null -> {
             // For example, a sale 100 days ago gives a difference of 8,640,000,000 ms, which is
             // below the limit, so the device is active; a sale 400 days ago gives Expired. The
             // comparison is strict, so exactly 365 days counts as expired.
             if (now - invoice.dateTime < warranty) {
                 if (replacedFromId != null) "Active (Replacement)" else "Active"
             } else "Expired"
        }
        else -> "Not Sold"
    }

    // The replacedFrom and replacedTo rows are mapped with the same enum defaults as the main
    // item. Each keeps its own replacedItemId, so a caller can follow the chain further.
    DeviceHistory(
        item = item,
        productDef = productDef,
        supplier = supplier,
        saleInvoice = invoice,
        customer = customer,
        historyStatus = status,
        replacedFrom = replacedFromRow?.let {
             StockItem(
                id = it[StockItems.id],
                productId = it[StockItems.productId],
                supplierId = it[StockItems.supplierId],
                serialNumber = it[StockItems.serialNumber],
                serialNumber2 = it[StockItems.serialNumber2],
                quantity = it[StockItems.quantity],
                condition = try { ItemCondition.valueOf(it[StockItems.condition]) } catch (_: Exception) { ItemCondition.NEW },
                status = try { ItemStatus.valueOf(it[StockItems.status]) } catch (_: Exception) { ItemStatus.IN_STOCK },
                costPrice = it[StockItems.costPrice],
                sellingPrice = it[StockItems.sellingPrice],
                notes = it[StockItems.notes],
                createdAt = it[StockItems.createdAt],
                replacedItemId = it[StockItems.replacedItemId],
                purchaseId = it[StockItems.purchaseId]
            )
        },
        replacedTo = nextReplacementRow?.let {
             StockItem(
                id = it[StockItems.id],
                productId = it[StockItems.productId],
                supplierId = it[StockItems.supplierId],
                serialNumber = it[StockItems.serialNumber],
                serialNumber2 = it[StockItems.serialNumber2],
                quantity = it[StockItems.quantity],
                condition = try { ItemCondition.valueOf(it[StockItems.condition]) } catch (_: Exception) { ItemCondition.NEW },
                status = try { ItemStatus.valueOf(it[StockItems.status]) } catch (_: Exception) { ItemStatus.IN_STOCK },
                costPrice = it[StockItems.costPrice],
                sellingPrice = it[StockItems.sellingPrice],
                notes = it[StockItems.notes],
                createdAt = it[StockItems.createdAt],
                replacedItemId = it[StockItems.replacedItemId],
                purchaseId = it[StockItems.purchaseId]
            )
        }
    )
}
