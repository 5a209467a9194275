/*
 * Declares the Exposed table objects for users, settings, contacts, sales, returns, purchases,
 * stock, cheques, licensing and maintenance. Rows reference each other through plain integer id
 * columns with no foreign-key constraint, so deleting a row leaves rows that point at it
 * unchanged. Most tables use an auto-increment id primary key. Defaults let inserts leave out
 * counters, flags and status columns.
 */
package com.soldavel.mppos.database.tables

import org.jetbrains.exposed.v1.core.Table

/**
 * The schema DatabaseFactory creates. Enums are stored by constant name, times as epoch
 * milliseconds, money as Float.
 */
object Users : Table("users") {
    val id = integer("id").autoIncrement()
    /**
     * The unique index makes the database reject a second user with the same username.
     */
    val username = varchar("username", 100).uniqueIndex()
    val password = varchar("password", 255)
    val fullName = varchar("full_name", 255)
    /**
     * Holds the role's constant name; every stored name must fit in 20 characters.
     */
    val role = varchar("role", 20)
    val isActive = bool("is_active").default(true)
    /**
     * Defaults to an empty string, so a user inserted without permissions gets no stored
     * permission text. How the set is encoded in this text isn't fixed by this table.
     */
    val permissions = text("permissions").default("")
    override val primaryKey = PrimaryKey(id)
}

/**
 * Has no id column; the unique index on role allows only one row per role.
 */
object RolePermissions : Table("role_permissions") {
    val role = varchar("role", 20).uniqueIndex()
    val permissions = text("permissions").default("")
}

/**
 * An auto-increment table, so any number of settings rows can exist.
 */
object StoreSettings : Table("store_settings") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    val phone = varchar("phone", 100).nullable()
    val address = varchar("address", 500).nullable()
    val email = varchar("email", 255).nullable()
    val logoUrl = varchar("logo_url", 1000).nullable()
    val notes = text("notes").nullable()
    val cloudUser = varchar("cloud_user", 255).nullable()
    val cloudPass = varchar("cloud_pass", 255).nullable()
    /**
     * Off by default: new settings rows start with negative stock disallowed.
     */
    val allowNegativeStock = bool("allow_negative_stock").default(false)
    override val primaryKey = PrimaryKey(id)
}

object ExpenseCategories : Table("expense_categories") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    override val primaryKey = PrimaryKey(id)
}

object Expenses : Table("expenses") {
    val id = integer("id").autoIncrement()
    val amount = float("amount")
    val categoryId = integer("category_id")
    val dateTime = long("date_time")
    val description = text("description").default("")
    /**
     * A payment method constant name, CASH unless one is given; the same default applies to
     * Payments and SupplierTransactions.
     */
    val paymentMethod = varchar("payment_method", 20).default("CASH")
    val userId = integer("user_id")
    /**
     * Nullable, so an expense may have no linked contact.
     */
    val contactId = integer("contact_id").nullable()
    override val primaryKey = PrimaryKey(id)
}

object Contacts : Table("contacts") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    /**
     * Stores a contact type name; the contacts listing also returns rows whose type is BOTH when
     * filtering by a specific type.
     */
    val type = varchar("type", 20)
    val phone = varchar("phone", 100).nullable()
    val idNumber = varchar("id_number", 100).nullable()
    val notes = text("notes").nullable()
    /**
     * Rows start at a zero opening balance unless one is given.
     */
    val openingBalance = float("opening_balance").default(0f)
    /**
     * Zero for rows inserted without a creation time; the contact route always sets it.
     */
    val createdAt = long("created_at").default(0L)
    override val primaryKey = PrimaryKey(id)
}

object Invoices : Table("invoices") {
    val id = integer("id").autoIncrement()
    /**
     * Not unique. insertSale fills a blank number with "INV-" plus the current milliseconds.
     */
    val invoiceNumber = varchar("invoice_number", 50)
    val dateTime = long("date_time")
    val totalAmount = float("total_amount")
    /**
     * totalAmount and finalAmount have no default, but discount falls back to 0.
     */
    val discount = float("discount").default(0f)
    val finalAmount = float("final_amount")
    val paymentMethod = varchar("payment_method", 20)
    val sellerId = integer("seller_id")
    val contactId = integer("contact_id").nullable()
    /**
     * A free-text name, kept beside the optional contactId, so a sale can name a customer who has
     * no contact row.
     */
    val customerName = varchar("customer_name", 255).nullable()
    override val primaryKey = PrimaryKey(id)
}

object InvoiceItems : Table("invoice_items") {
    val id = integer("id").autoIncrement()
    val invoiceId = integer("invoice_id")
    val productId = integer("product_id")
    /**
     * Nullable, for lines not tied to a single stock item. A sales return then falls back to the
     * stock id given in the request.
     */
    val stockItemId = integer("stock_item_id").nullable()
    val quantity = integer("quantity")
    val unitPrice = float("unit_price")
    val totalPrice = float("total_price")
    override val primaryKey = PrimaryKey(id)
}

/**
 * Allows several rows per invoice, one per split payment; updateSale deletes them all and writes
 * them again.
 */
object InvoicePayments : Table("invoice_payments") {
    val id = integer("id").autoIncrement()
    val invoiceId = integer("invoice_id")
    val amount = float("amount")
    val method = varchar("method", 20)
    override val primaryKey = PrimaryKey(id)
}

object Payments : Table("payments") {
    val id = integer("id").autoIncrement()
    val contactId = integer("contact_id")
    val amount = float("amount")
    /**
     * Named date rather than dateTime like the other tables, but holds the same epoch-millisecond
     * value.
     */
    val date = long("date")
    val type = varchar("type", 20)
    val notes = text("notes").nullable()
    val paymentMethod = varchar("payment_method", 20).default("CASH")
    override val primaryKey = PrimaryKey(id)
}

object Cheques : Table("cheques") {
    val id = integer("id").autoIncrement()
    val chequeNumber = varchar("cheque_number", 100)
    val bankId = integer("bank_id")
    val amount = float("amount")
    val dueDate = long("due_date")
    val status = varchar("status", 20)
    /**
     * Sales write INCOMING here. updateSale deletes only INCOMING cheques of an invoice, so
     * cheques of other types linked to it survive an edit.
     */
    val type = varchar("type", 20)
    val contactId = integer("contact_id").nullable()
    /**
     * Set for cheques taken with a sale; null for cheques that are not tied to an invoice.
     */
    val invoiceId = integer("invoice_id").nullable()
    val notes = text("notes").nullable()
    override val primaryKey = PrimaryKey(id)
}

object Banks : Table("banks") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    override val primaryKey = PrimaryKey(id)
}

object SupplierTransactions : Table("supplier_transactions") {
    val id = integer("id").autoIncrement()
    val supplierId = integer("supplier_id")
    /**
     * Defaults to 0 for rows written without a user; Purchases and MaintenanceTickets use the same
     * default.
     */
    val userId = integer("user_id").default(0)
    val amount = float("amount")
    val type = varchar("type", 20)
    val notes = text("notes").nullable()
    val dateTime = long("date_time")
    val paymentMethod = varchar("payment_method", 20).default("CASH")
    override val primaryKey = PrimaryKey(id)
}

object Purchases : Table("purchases") {
    val id = integer("id").autoIncrement()
    val purchaseNumber = varchar("purchase_number", 50)
    val dateTime = long("date_time")
    val supplierId = integer("supplier_id")
    val userId = integer("user_id").default(0)
    val totalAmount = float("total_amount")
    /**
     * Starts at 0, so a purchase inserted without a payment is fully unpaid against totalAmount.
     */
    val amountPaid = float("amount_paid").default(0f)
    val notes = text("notes").nullable()
    override val primaryKey = PrimaryKey(id)
}

object StockItems : Table("stock_items") {
    val id = integer("id").autoIncrement()
    val productId = integer("product_id")
    val supplierId = integer("supplier_id").nullable()
    /**
     * The quick sale stores the first IMEI here and the second, if any, in serialNumber2. Neither
     * column is unique, but a quick sale looks its device up by serialNumber with single(), which
     * throws if the number matches no row or more than one.
     */
    val serialNumber = varchar("serial_number", 100).nullable()
    val serialNumber2 = varchar("serial_number2", 100).nullable()
    /**
     * Defaults to one unit, the case for a single serialized device.
     */
    val quantity = integer("quantity").default(1)
    val condition = varchar("condition", 20).default("NEW")
    /**
     * New rows start with condition NEW and status IN_STOCK unless given.
     */
    val status = varchar("status", 20).default("IN_STOCK")
    val costPrice = float("cost_price").default(0f)
    val sellingPrice = float("selling_price").default(0f)
    val notes = text("notes").nullable()
    val createdAt = long("created_at").default(0L)
    /**
     * Nullable reference to another stock item row, set only when this item replaces one.
     */
    val replacedItemId = integer("replaced_item_id").nullable()
    /**
     * Nullable: rows not entered through a purchase have none.
     */
    val purchaseId = integer("purchase_id").nullable()
    override val primaryKey = PrimaryKey(id)
}

object ProductDefinitions : Table("product_definitions") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    val brand = varchar("brand", 255).nullable()
    val model = varchar("model", 255).nullable()
    val categoryId = integer("category_id").nullable()
    val isSerialized = bool("is_serialized").default(false)
    val isActive = bool("is_active").default(true)
    /**
     * Defaults to 0.
     */
    val lowStockThreshold = integer("low_stock_threshold").default(0)
    override val primaryKey = PrimaryKey(id)
}

/**
 * The Kotlin name differs from the SQL table name, barcodes. Barcodes have no unique index, so the
 * same code can belong to several products.
 */
object ProductBarcodes : Table("barcodes") {
    val id = integer("id").autoIncrement()
    val productId = integer("product_id")
    val barcode = varchar("barcode", 100)
    override val primaryKey = PrimaryKey(id)
}

object Categories : Table("categories") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    override val primaryKey = PrimaryKey(id)
}

object SalesReturns : Table("sales_returns") {
    val id = integer("id").autoIncrement()
    val returnNumber = varchar("return_number", 50)
    /**
     * updateSale counts rows here and refuses to edit an invoice that has any.
     */
    val originalInvoiceId = integer("original_invoice_id")
    val userId = integer("user_id")
    val dateTime = long("date_time")
    val totalRefunded = float("total_refunded")
    val paymentMethod = varchar("payment_method", 20)
    val notes = text("notes").nullable()
    override val primaryKey = PrimaryKey(id)
}

object SalesReturnItems : Table("sales_return_items") {
    val id = integer("id").autoIncrement()
    val returnId = integer("return_id")
    /**
     * Points at an InvoiceItems row; this is why those rows can't be deleted while a return
     * exists.
     */
    val originalInvoiceItemId = integer("original_invoice_item_id")
    val stockItemId = integer("stock_item_id").nullable()
    val quantity = integer("quantity")
    override val primaryKey = PrimaryKey(id)
}

object InvoiceLogs : Table("invoice_logs") {
    val id = integer("id").autoIncrement()
    val invoiceId = integer("invoice_id")
    val userId = integer("user_id")
    /**
     * A short action tag of up to 50 characters; updateSale writes UPDATE with a text summary in
     * details.
     */
    val action = varchar("action", 50)
    val details = text("details").nullable()
    val dateTime = long("date_time")
    override val primaryKey = PrimaryKey(id)
}

object DeviceHistories : Table("device_histories") {
    val id = integer("id").autoIncrement()
    /**
     * Not nullable: every history row belongs to a stock item.
     */
    val stockItemId = integer("stock_item_id")
    val action = varchar("action", 50)
    val notes = text("notes").nullable()
    val dateTime = long("date_time")
    override val primaryKey = PrimaryKey(id)
}

object SystemLicense : Table("system_license") {
    val id = integer("id").autoIncrement()
    val machineId = varchar("machine_id", 100)
    /**
     * The activation fields are nullable, so a row can hold only the machine id before activation.
     */
    val activationKey = varchar("activation_key", 255).nullable()
    val activatedAt = long("activated_at").nullable()
    val expiryDate = long("expiry_date").nullable()
    override val primaryKey = PrimaryKey(id)
}

object MaintenanceCenters : Table("maintenance_centers") {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    val phone = varchar("phone", 100).nullable()
    val address = varchar("address", 500).nullable()
    val notes = text("notes").nullable()
    /**
     * Starts at 0.
     */
    val balance = float("balance").default(0f)
    override val primaryKey = PrimaryKey(id)
}

object MaintenanceTickets : Table("maintenance_tickets") {
    val id = integer("id").autoIncrement()
    val ticketNumber = varchar("ticket_number", 50)
    val customerName = varchar("customer_name", 255)
    val customerPhone = varchar("customer_phone", 100).default("")
    val deviceModel = varchar("device_model", 255).default("")
    val imei = varchar("imei", 100).nullable()
    val color = varchar("color", 100).nullable()
    val accessories = text("accessories").nullable()
    val problemDescription = text("problem_description").default("")
    /**
     * Rows default to IN_HOUSE repairs with status RECEIVED. Status allows 30 characters, wider
     * than the 20 used for other enum columns.
     */
    val repairType = varchar("repair_type", 20).default("IN_HOUSE")
    /**
     * Nullable, so a ticket can have no external center.
     */
    val externalCenterId = integer("external_center_id").nullable()
    val status = varchar("status", 30).default("RECEIVED")
    val costPrice = float("cost_price").default(0f)
    val customerPrice = float("customer_price").default(0f)
    /**
     * Stored as its own column rather than computed from costPrice and customerPrice, so writers
     * must keep the three consistent.
     */
    val profit = float("profit").default(0f)
    /**
     * Null means no limit was recorded.
     */
    val maxPriceLimit = float("max_price_limit").nullable()
    val technicianNotes = text("technician_notes").nullable()
    /**
     * Both times have no default and must be given on every insert.
     */
    val createdAt = long("created_at")
    val updatedAt = long("updated_at")
    val userId = integer("user_id").default(0)
    override val primaryKey = PrimaryKey(id)
}
