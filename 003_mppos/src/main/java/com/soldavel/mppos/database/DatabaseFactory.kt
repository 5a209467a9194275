package com.soldavel.mppos.database

import com.soldavel.mppos.Permission
import com.soldavel.mppos.UserRole
import com.soldavel.mppos.getDefaultPermissions
import com.soldavel.mppos.database.tables.Banks
import com.soldavel.mppos.database.tables.Categories
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.DeviceHistories
import com.soldavel.mppos.database.tables.ExpenseCategories
import com.soldavel.mppos.database.tables.Expenses
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoiceLogs
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.MaintenanceCenters
import com.soldavel.mppos.database.tables.MaintenanceTickets
import com.soldavel.mppos.database.tables.Payments
import com.soldavel.mppos.database.tables.ProductBarcodes
import com.soldavel.mppos.database.tables.ProductDefinitions
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.RolePermissions
import com.soldavel.mppos.database.tables.SalesReturnItems
import com.soldavel.mppos.database.tables.SalesReturns
import com.soldavel.mppos.database.tables.StockItems
import com.soldavel.mppos.database.tables.StoreSettings
import com.soldavel.mppos.database.tables.SupplierTransactions
import com.soldavel.mppos.database.tables.SystemLicense
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.security.JwtConfig
import com.soldavel.mppos.security.PasswordHasher
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import kotlinx.coroutines.Dispatchers
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.transactions.experimental.newSuspendedTransaction

/**
 * Holds the single Hikari pool. A non-null dataSource means Exposed is already connected to it.
 */
object DatabaseFactory {

    private var dataSource: HikariDataSource? = null

    fun init() {
        // Repeat calls do nothing. After closeDatabase resets dataSource, the next call reconnects
        // and reruns setupDatabase.
        if (dataSource != null) return

        val config = HikariConfig().apply {
            driverClassName = "org.h2.Driver"

            // AUTO_SERVER=TRUE lets other processes open the same database file
            jdbcUrl = "jdbc:h2:file:./mppos_db;CIPHER=AES;AUTO_SERVER=TRUE"

            username = "sa"

            // Split the keys with a space as expected by H2
            password = "${JwtConfig.getDbEncryptionPassword().trim()} ${JwtConfig.getDbUserPassword().trim()}"

            // Limit connections
            maximumPoolSize = 3

            // Exposed's transaction blocks commit on their own, so pool connections start with
            // auto-commit off.
            isAutoCommit = false
            transactionIsolation = "TRANSACTION_REPEATABLE_READ"

            validate()
        }

        dataSource = HikariDataSource(config)
        Database.connect(dataSource!!)

        setupDatabase()
    }

    /**
     * Creates tables, adds missing columns, removes duplicate barcode rows,
     * and ensures basic admin defaults exist.
     */
    private fun setupDatabase() {
        transaction {
            // Only the tables listed here are created or get missing columns at startup.
            val allTables = arrayOf(
                ProductDefinitions, ProductBarcodes, Categories, Users, Contacts, StockItems, Invoices,
                InvoiceItems, InvoicePayments, Payments, Cheques, Banks, SupplierTransactions,
                Purchases, InvoiceLogs, DeviceHistories, ExpenseCategories, Expenses, StoreSettings,
                SalesReturns, SalesReturnItems,
                RolePermissions,
                SystemLicense, MaintenanceCenters, MaintenanceTickets
            )

            // 1. Create missing tables and columns
            SchemaUtils.createMissingTablesAndColumns(*allTables)

            // --- CLEANUP DUPLICATE BARCODES ---
            try {
                // Delete all duplicate rows, keeping only the one with the minimum ID for each barcode
                exec("DELETE FROM barcodes WHERE id NOT IN (SELECT MIN(id) FROM barcodes GROUP BY barcode)")
            } catch (e: Exception) {
                // Ignore if table or column is missing, or H2 syntax error
            }

            // 2. Add Default Admin User if Users table is completely empty
            if (Users.selectAll().count() == 0L) {
                // This row is inserted only when there are no users at all. It receives every
                // Permission, joined with commas.
                Users.insert {
                    it[username] = "admin"
                    it[password] = PasswordHasher.hash("123")
                    it[fullName] = "Administrator"
                    it[role] = "ADMIN"
                    it[isActive] = true
                    it[permissions] = Permission.entries.joinToString(",")
                }
            }

            // Each role is checked on its own, so a missing role row is added even when the other
            // exists. ADMIN gets no row here.
            listOf(UserRole.SUPERVISOR, UserRole.USER).forEach { r ->
                val exists = RolePermissions.selectAll().where { RolePermissions.role eq r.name }.singleOrNull()
                if (exists == null) {
                    RolePermissions.insert {
                        it[role] = r.name
                        it[permissions] = getDefaultPermissions(r).joinToString { p -> p.name }
                    }
                }
            }

            // 3. Ensure at least one default store setting exists
            if (StoreSettings.selectAll().count() == 0L) {
                StoreSettings.insert {
                    it[name] = "PhoneControl POS"
                    it[phone] = "+970 000 0000"
                    it[address] = "Nablus, Palestine"
                }
            }

            // 4. Seed default expense categories
            if (ExpenseCategories.selectAll().count() == 0L) {
                // These ten names, English and Arabic, are inserted only when the table is empty,
                // so deleted defaults return only if every category is gone.
                val defaults = listOf("Rent", "Utilities", "Maintenance", "Salaries", "Others", "إيجار", "كهرباء ومياه", "صيانة", "رواتب", "نثريات")
                defaults.forEach { name ->
                    ExpenseCategories.insert {
                        it[ExpenseCategories.name] = name
                    }
                }
            }

            // 5. Row-Level Contacts seeding
            if (Contacts.selectAll().count() == 0L) {
                Contacts.insert {
                    it[name] = "First Supplier"
                    it[type] = "SUPPLIER"
                    it[createdAt] = System.currentTimeMillis()
                }
            }
        }
    }

    fun closeDatabase() {
        dataSource?.close()
        dataSource = null
    }

    fun restoreDatabaseFromZip(zipFile: java.io.File) {
        // The pool is closed first so no pooled connection holds the database file while it is
        // overwritten.
        closeDatabase()
        val targetDir = java.io.File(".")

        try {
            java.util.zip.ZipInputStream(java.io.FileInputStream(zipFile)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // Only entries ending in .mv.db are written. Every other zip entry is skipped.
                    if (entry.name.endsWith(".mv.db")) {
                        // Overwrite the main database file
                        val extractedFile = java.io.File(targetDir, entry.name)
                        // Only extract entries that stay inside the target directory
                        if (extractedFile.canonicalPath.startsWith(targetDir.canonicalPath + java.io.File.separator)) {
                            java.io.FileOutputStream(extractedFile).use { fos ->
                                zis.copyTo(fos)
                            }
                        }
                    }
                    entry = zis.nextEntry
                }
            }
        } finally {
            // This reopens the pool on the restored file, or on the old one when the zip could not
            // be read, and setupDatabase brings it up to the current schema.
            init() // Re-open data source
        }
    }

    /**
     * Runs the block in its own transaction on the IO dispatcher, keeping blocking JDBC work off
     * the caller's thread.
     */
    suspend fun <T> dbQuery(block: suspend Transaction.() -> T): T =
        newSuspendedTransaction(Dispatchers.IO) { block() }

    fun createBackup(backupPath: String) {
        // Doubling quotes keeps the path one SQL literal. For example, a path of C:/O'Neil/b.zip
        // becomes 'C:/O''Neil/b.zip'.
        transaction {
            // H2 Database backup via Hikari pool; quotes in the path are escaped for the SQL literal
            exec("BACKUP TO '${backupPath.replace("'", "''")}'")
        }
    }
}
