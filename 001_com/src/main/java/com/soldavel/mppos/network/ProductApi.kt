/*
 * A client for every HTTP call the app makes to its POS server, plus cloud registration. Each
 * method builds its URL from NetworkConfig.baseUrl at call time, sends any body as JSON, passes
 * the response through ok() so a refusal becomes an Exception carrying the server's text, and then
 * decodes the body. All calls run inside safeRequest, so callers only ever catch Exception. The
 * bearer token lives in the companion's authToken. login sets it, and every later request from any
 * instance reads it. The few methods that return Boolean or use isJson look at the status
 * themselves instead of throwing.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.ActivationRequest
import com.soldavel.mppos.AuthResponse
import com.soldavel.mppos.BackupInfo
import com.soldavel.mppos.Bank
import com.soldavel.mppos.BatchStockRequest
import com.soldavel.mppos.Category
import com.soldavel.mppos.Cheque
import com.soldavel.mppos.ChequeData
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.CloudAuthResponse
import com.soldavel.mppos.CloudBackupResponse
import com.soldavel.mppos.CloudRegisterRequest
import com.soldavel.mppos.Contact
import com.soldavel.mppos.ContactBalance
import com.soldavel.mppos.ContactType
import com.soldavel.mppos.CustomerPayment
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.DeviceHistory
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.InventorySummary
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.ItemStatus
import com.soldavel.mppos.LicenseStatus
import com.soldavel.mppos.LoginRequest
import com.soldavel.mppos.Permission
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.QuickSaleRequest
import com.soldavel.mppos.ReplacementRequest
import com.soldavel.mppos.ReturnInvoiceRequest
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.SupplierTransaction
import com.soldavel.mppos.User
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Each instance builds its own HttpClient. Only the token in the companion is shared between
 * instances.
 */
class ProductApi {
    companion object {
        /** Set by a successful login, cleared on logout; ExpenseApi, MaintenanceApi and SystemApi read it too. */
        @Volatile
        var authToken: String? = null
    }

    /**
     * This configuration applies to every request the client makes. The client is created together
     * with the instance.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                // ignoreUnknownKeys lets the server send fields these models do not declare
                // without breaking decoding.
                ignoreUnknownKeys = true
                // prettyPrint only changes how the request bodies this client writes are
                // formatted.
                prettyPrint = true
                // isLenient accepts relaxed JSON from the server, such as unquoted string values.
                isLenient = true
            })
        }
        install(Auth) {
            bearer {
                // Read on every request, so a login or logout applies to clients built before it.
                cacheTokens = false
                // While authToken is null, no token is available, so no bearer token is attached.
                // The refresh token is left blank because it is never used.
                loadTokens {
                    authToken?.let { BearerTokens(it, "") }
                }
            }
        }
        // The tenant check runs as each request is built, so a change to the mode or tenant
        // applies to the next call.
        defaultRequest {
            // In LAN mode, or with a blank tenant id, no X-Tenant-ID header is sent.
            if (NetworkConfig.serverMode == ServerMode.CLOUD && NetworkConfig.tenantId.isNotBlank()) {
                header("X-Tenant-ID", NetworkConfig.tenantId)
            }
        }
    }

    /**
     * As a getter it is read on every call, so a newly saved server address takes effect without a
     * new instance.
     */
    private val baseUrl get() = NetworkConfig.baseUrl

    /**
     * I/O failures become "Connection failed: …" (the text performLogin looks for); other
     * Exceptions pass through unchanged.
     */
    private suspend inline fun <T> safeRequest(crossinline block: suspend () -> T): T {
        return try {
            block()
        } catch (e: java.io.IOException) {
            throw Exception("Connection failed: ${e.message}")
        } catch (e: Exception) {
            throw e
        } catch (e: Throwable) {
            throw Exception("Connection failed: ${e.message}")
        }
    }

    /** A non-2xx answer is thrown as an Exception carrying the server's text. */
    private suspend fun HttpResponse.ok(): HttpResponse {
        // Any 2xx status returns the response itself, so calls can chain .body() after it.
        if (status.isSuccess()) return this
        // A blank body falls back to the status text, for example "404 Not Found".
        throw Exception(bodyAsText().ifBlank { status.toString() })
    }

    /** For answers that carry a JSON body even when refused (login, cloud sign-up). */
    private fun HttpResponse.isJson(): Boolean =
        contentType()?.match(ContentType.Application.Json) == true

    // --- Auth and licence ---
    suspend fun login(request: LoginRequest): AuthResponse = safeRequest {
        // The login is posted without a token because none is needed; the result decides whether
        // authToken changes.
        val response = client.post("$baseUrl/login") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // A JSON answer is decoded even on a refusal, so the AuthResponse's own failure reaches
        // the caller instead of an exception. A non-JSON answer goes through ok() and throws if
        // refused.
        val auth: AuthResponse = if (response.isJson()) response.body() else response.ok().body()
        // Only a successful login replaces the token. A failed attempt leaves any earlier token in
        // place.
        if (auth.success) authToken = auth.token
        auth
    }

    suspend fun getLicenseStatus(): LicenseStatus = safeRequest {
        client.get("$baseUrl/system/license").ok().body()
    }

    /** The server's machine id comes from its own licence status. */
    suspend fun activateSystem(key: String): Boolean = safeRequest {
        // This is an extra request before activating; if it fails, activateSystem throws without
        // posting anything.
        val machineId = getLicenseStatus().machineId
        val response = client.post("$baseUrl/system/activate") {
            contentType(ContentType.Application.Json)
            setBody(ActivationRequest(machineId, key))
        }
        // A 200 whose body is "false" returns false. Any 2xx with other text returns true, and a
        // non-2xx status returns false without throwing.
        response.status.isSuccess() && response.bodyAsText().trim() != "false"
    }

    suspend fun registerCloud(request: CloudRegisterRequest): CloudAuthResponse = safeRequest {
        // It uses cloudAddress instead of baseUrl, so registration always goes to the cloud
        // service, whatever the server mode.
        val response = client.post("${NetworkConfig.cloudAddress}/api/cloud/register") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // Same refusal handling as login: a JSON error body is decoded, and anything else goes
        // through ok().
        if (response.isJson()) response.body() else response.ok().body()
    }

    // --- Products and stock ---
    /** The server's q matches name, brand and barcode, so a barcode is sent as q. */
    suspend fun getProducts(search: String? = null, barcode: String? = null, all: Boolean = false): List<ProductDefinition> = safeRequest {
        // When both search and barcode are given, search wins. When both are null, no q is sent.
        client.get("$baseUrl/products") {
            (search ?: barcode)?.let { parameter("q", it) }
            // all is sent only when true and is otherwise left out of the query.
            if (all) parameter("all", true)
        }.ok().body()
    }

    suspend fun getProduct(id: Int): ProductDefinition = safeRequest {
        client.get("$baseUrl/products/$id").ok().body()
    }

    suspend fun addProduct(product: ProductDefinition): ProductDefinition = safeRequest {
        client.post("$baseUrl/products") {
            contentType(ContentType.Application.Json)
            setBody(product)
        }.ok().body()
    }

    suspend fun updateProduct(id: Int, product: ProductDefinition) {
        safeRequest {
            // The response body is discarded; only a refusal matters, and it throws.
            client.put("$baseUrl/products/$id") {
                contentType(ContentType.Application.Json)
                setBody(product)
            }.ok()
        }
    }

    suspend fun addCategory(category: Category): Category = safeRequest {
        client.post("$baseUrl/categories") {
            contentType(ContentType.Application.Json)
            setBody(category)
        }.ok().body()
    }

    /**
     * Returns the stored item as the server sends it back, for example with its id filled in.
     */
    suspend fun addStockItem(item: StockItem): StockItem = safeRequest {
        client.post("$baseUrl/inventory") {
            contentType(ContentType.Application.Json)
            setBody(item)
        }.ok().body()
    }

    suspend fun addStockItemsBatch(request: BatchStockRequest) {
        safeRequest {
            // One request carries the whole batch; a refusal throws and none of the batch result
            // is returned.
            client.post("$baseUrl/inventory/batch") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.ok()
        }
    }

    suspend fun searchItems(query: String): List<StockItem> = safeRequest {
        client.get("$baseUrl/search") { parameter("q", query) }.ok().body()
    }

    suspend fun updateStockItemStatus(id: Int, status: ItemStatus, notes: String?): Boolean = safeRequest {
        // There is no ok() here, so a refusal returns false instead of throwing, and the server's
        // text is lost.
        client.put("$baseUrl/inventory/item/$id/status") {
            // The status is sent by its enum name as a query parameter; notes is left out when
            // null.
            parameter("status", status.name)
            notes?.let { parameter("notes", it) }
        }.status.isSuccess()
    }

    /** null when the server knows no such serial (404). */
    suspend fun getDeviceHistory(serial: String): DeviceHistory? = safeRequest {
        // The serial is put straight into the path.
        val response = client.get("$baseUrl/device-history/$serial")
        // The 404 is checked before ok(), which would otherwise throw on it.
        if (response.status == HttpStatusCode.NotFound) null else response.ok().body<DeviceHistory>()
    }

    suspend fun replaceDevice(request: ReplacementRequest): Boolean = safeRequest {
        client.post("$baseUrl/inventory/replace") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.ok().status.isSuccess()
    }

    // --- Contacts and accounts ---
    suspend fun getContacts(): List<Contact> = safeRequest {
        client.get("$baseUrl/contacts").ok().body()
    }

    suspend fun addContact(contact: Contact): Contact = safeRequest {
        client.post("$baseUrl/contacts") {
            contentType(ContentType.Application.Json)
            setBody(contact)
        }.ok().body()
    }

    suspend fun updateContact(id: Int, contact: Contact) {
        safeRequest {
            client.put("$baseUrl/contacts/$id") {
                contentType(ContentType.Application.Json)
                setBody(contact)
            }.ok()
        }
    }

    suspend fun deleteContact(id: Int) {
        // Success returns nothing; a refusal throws with the server's text.
        safeRequest { client.delete("$baseUrl/contacts/$id").ok() }
    }

    suspend fun getContactBalances(type: ContactType): List<ContactBalance> = safeRequest {
        // The contact type is sent by its enum name.
        client.get("$baseUrl/contacts/balances") { parameter("type", type.name) }.ok().body()
    }

    suspend fun getContactTransactions(contactId: Int): List<FinancialTransaction> = safeRequest {
        client.get("$baseUrl/contacts/$contactId/transactions").ok().body()
    }

    suspend fun addCustomerPayment(payment: CustomerPayment): Boolean = safeRequest {
        client.post("$baseUrl/customers/payment") {
            contentType(ContentType.Application.Json)
            setBody(payment)
        }.status.isSuccess()
    }

    suspend fun addSupplierPayment(transaction: SupplierTransaction): Boolean = safeRequest {
        client.post("$baseUrl/suppliers/payment") {
            contentType(ContentType.Application.Json)
            setBody(transaction)
        }.status.isSuccess()
    }

    // --- Banks and cheques ---
    suspend fun getBanks(): List<Bank> = safeRequest {
        client.get("$baseUrl/banks").ok().body()
    }

    suspend fun insertBank(bank: Bank): Bank = safeRequest {
        client.post("$baseUrl/banks") {
            contentType(ContentType.Application.Json)
            setBody(bank)
        }.ok().body()
    }

    /**
     * A null filter is left out of the query, so passing null for both asks for every cheque.
     */
    suspend fun getCheques(type: ChequeType?, status: ChequeStatus?): List<ChequeData> = safeRequest {
        client.get("$baseUrl/cheques") {
            type?.let { parameter("type", it.name) }
            status?.let { parameter("status", it.name) }
        }.ok().body()
    }

    /** The server reads the body as the raw status name. */
    suspend fun updateChequeStatus(id: Int, status: ChequeStatus) {
        safeRequest {
            client.put("$baseUrl/cheques/$id/status") {
                // Plain text is used so that the body is the bare name, not a JSON string in
                // quotes.
                contentType(ContentType.Text.Plain)
                setBody(status.name)
            }.ok()
        }
    }

    // --- Sales ---
    /** Returns the new invoice id as text. */
    suspend fun createInvoice(invoice: Invoice, items: List<InvoiceItem>, cheques: List<Cheque>, payments: List<InvoicePayment>): String = safeRequest {
        client.post("$baseUrl/sales") {
            contentType(ContentType.Application.Json)
            // The four parts are wrapped in a SaleData so that the server receives them as one
            // JSON object.
            setBody(SaleData(invoice, items, cheques, payments))
        }.ok().bodyAsText()
    }

    suspend fun updateInvoice(id: Int, data: SaleData, userId: Int) {
        safeRequest {
            client.put("$baseUrl/sales/$id") {
                // userId goes in the query while the sale data goes in the body.
                parameter("userId", userId)
                contentType(ContentType.Application.Json)
                setBody(data)
            }.ok()
        }
    }

    /** Returns the new invoice id as text. */
    suspend fun quickSale(request: QuickSaleRequest): String = safeRequest {
        client.post("$baseUrl/sales/quick") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.ok().bodyAsText()
    }

    suspend fun processReturn(request: ReturnInvoiceRequest) {
        safeRequest {
            client.post("$baseUrl/sales/return") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }.ok()
        }
    }

    suspend fun downloadInvoicePdf(id: Int): ByteArray = safeRequest {
        // The PDF arrives as raw bytes, ready for saveAndOpenFile.
        client.get("$baseUrl/sales/$id/pdf").ok().body()
    }

    // --- Reports ---
    suspend fun downloadDashboardPdf(period: String, userId: Int?): ByteArray = safeRequest {
        client.get("$baseUrl/reports/dashboard/pdf") {
            // The period string is passed through without any check here.
            parameter("period", period)
            // A null userId is left out of the query.
            userId?.let { parameter("userId", it) }
        }.ok().body()
    }

    suspend fun downloadDashboardExcel(period: String, userId: Int?): ByteArray = safeRequest {
        client.get("$baseUrl/reports/dashboard/excel") {
            parameter("period", period)
            userId?.let { parameter("userId", it) }
        }.ok().body()
    }

    suspend fun downloadTransactionsPdf(startDate: Long, endDate: Long, userId: Int?): ByteArray = safeRequest {
        client.get("$baseUrl/reports/transactions/pdf") {
            // Both bounds are sent as numbers, exactly as given.
            parameter("startDate", startDate)
            parameter("endDate", endDate)
            userId?.let { parameter("userId", it) }
        }.ok().body()
    }

    suspend fun downloadTransactionsExcel(startDate: Long, endDate: Long, userId: Int?): ByteArray = safeRequest {
        client.get("$baseUrl/reports/transactions/excel") {
            parameter("startDate", startDate)
            parameter("endDate", endDate)
            userId?.let { parameter("userId", it) }
        }.ok().body()
    }

    // --- Users and permissions ---
    suspend fun getUsers(): List<User> = safeRequest {
        client.get("$baseUrl/users").ok().body()
    }

    /** id 0 creates the user, any other id updates it. */
    suspend fun saveUser(user: User) {
        safeRequest {
            client.post("$baseUrl/users") {
                contentType(ContentType.Application.Json)
                // A null password equals its default and, with the Json default of encodeDefaults
                // off, is left out of the body.
                setBody(user)
            }.ok()
        }
    }

    suspend fun getRolePermissions(): Map<String, List<Permission>> = safeRequest {
        // Each key is a role name as a string, and its value is the list of permissions for that
        // role.
        client.get("$baseUrl/roles/permissions").ok().body()
    }

    suspend fun updateRolePermissions(map: Map<String, List<Permission>>) {
        safeRequest {
            client.put("$baseUrl/roles/permissions") {
                contentType(ContentType.Application.Json)
                setBody(map)
            }.ok()
        }
    }

    // --- Store settings ---
    suspend fun updateStoreInfo(info: StoreInfo): Boolean = safeRequest {
        val response = client.put("$baseUrl/system/store-info") {
            contentType(ContentType.Application.Json)
            setBody(info)
        }
        // The same rule as activateSystem: a 2xx whose body is "false" counts as a failure.
        response.status.isSuccess() && response.bodyAsText().trim() != "false"
    }

    // --- Backups ---
    suspend fun createBackup() {
        safeRequest { client.post("$baseUrl/system/backup").ok() }
    }

    suspend fun getBackups(): List<BackupInfo> = safeRequest {
        client.get("$baseUrl/system/backups").ok().body()
    }

    suspend fun listCloudBackups(): CloudBackupResponse = safeRequest {
        client.get("$baseUrl/system/cloud-backups").ok().body()
    }

    suspend fun restoreBackup(fileName: String) {
        // The file name is put straight into the path.
        safeRequest { client.post("$baseUrl/system/restore/$fileName").ok() }
    }

    /** Sent as form part "backup" named "restore.safe", as SystemApi does. */
    suspend fun restoreBackupUpload(bytes: ByteArray) {
        safeRequest {
            client.submitFormWithBinaryData(
                url = "$baseUrl/system/restore-upload",
                formData = formData {
                    // The file name is a fixed value; the form part is named "backup" and the
                    // bytes are sent as they are.
                    append("backup", bytes, Headers.build { append("Content-Disposition", "filename=\"restore.safe\"") })
                }
            ).ok()
        }
    }

    suspend fun syncToCloud(fileName: String) {
        safeRequest { client.post("$baseUrl/system/sync-cloud/$fileName").ok() }
    }

    suspend fun restoreFromCloud(id: Int) {
        safeRequest { client.post("$baseUrl/system/restore-cloud/$id").ok() }
    }

    // --- Sales history, returns and store settings read by the sales screens ---
    suspend fun getStoreInfo(): StoreInfo = safeRequest {
        client.get("$baseUrl/system/store-info").ok().body()
    }

    suspend fun getStockItem(id: Int): StockItem = safeRequest {
        client.get("$baseUrl/inventory/item/$id").ok().body()
    }

    /** The invoice at offset (0 = newest) and whether an older one exists; null when there is none (404). */
    suspend fun getInvoiceAt(offset: Int): Pair<SaleData, Boolean>? = safeRequest {
        val response = client.get("$baseUrl/sales/browse") { parameter("offset", offset) }
        // The 404 is checked first, because it means there is no invoice at that offset.
        if (response.status == HttpStatusCode.NotFound) null
        else response.ok().body<SaleData>() to (response.headers["X-Has-Older"]?.toBoolean() ?: false)
    }

    suspend fun getRecentInvoices(): List<Invoice> = safeRequest {
        client.get("$baseUrl/sales/recent").ok().body()
    }

    /** null when no sale holds the device (404). */
    suspend fun getSaleByImei(imei: String): SaleData? = safeRequest {
        // The IMEI goes in the path; a 404 becomes null instead of an exception.
        val response = client.get("$baseUrl/sales/imei/$imei")
        if (response.status == HttpStatusCode.NotFound) null else response.ok().body<SaleData>()
    }

    /** null when there is no such invoice (404). */
    suspend fun getSale(id: Int): SaleData? = safeRequest {
        val response = client.get("$baseUrl/sales/$id")
        if (response.status == HttpStatusCode.NotFound) null else response.ok().body<SaleData>()
    }

    // --- Categories, inventory views and purchase browsing ---
    suspend fun getCategories(): List<Category> = safeRequest {
        client.get("$baseUrl/categories").ok().body()
    }

    suspend fun getInventorySummary(): List<InventorySummary> = safeRequest {
        client.get("$baseUrl/inventory/summary").ok().body()
    }

    suspend fun getLowStock(): List<InventorySummary> = safeRequest {
        client.get("$baseUrl/inventory/low-stock").ok().body()
    }

    /** Every item of the product, whatever its status. */
    suspend fun getStockItems(productId: Int): List<StockItem> = safeRequest {
        // The product id goes straight into the path, so it shares the inventory route with other
        // inventory calls.
        client.get("$baseUrl/inventory/$productId").ok().body()
    }

    /** The purchase at offset (0 = newest), its number and whether an older one exists; null when there is none (404). */
    suspend fun getPurchaseAt(offset: Int): Triple<BatchStockRequest, String, Boolean>? = safeRequest {
        val response = client.get("$baseUrl/purchases/browse") { parameter("offset", offset) }
        if (response.status == HttpStatusCode.NotFound) null
        else Triple(
            response.ok().body<BatchStockRequest>(),
            response.headers["X-Purchase-Number"] ?: "",
            response.headers["X-Has-Older"]?.toBoolean() ?: false
        )
    }

    // --- Report figures and contact statements ---
    suspend fun getDashboardReport(period: String, userId: Int?): DashboardReport = safeRequest {
        client.get("$baseUrl/reports/dashboard") {
            parameter("period", period)
            // The same period and user filters as downloadDashboardPdf, but this returns the
            // figures as JSON.
            userId?.let { parameter("userId", it) }
        }.ok().body()
    }

    suspend fun getTransactions(startDate: Long, endDate: Long, userId: Int?): List<FinancialTransaction> = safeRequest {
        client.get("$baseUrl/reports/transactions") {
            parameter("startDate", startDate)
            parameter("endDate", endDate)
            userId?.let { parameter("userId", it) }
        }.ok().body()
    }

    suspend fun downloadContactStatementPdf(contactId: Int): ByteArray = safeRequest {
        // The statement is returned as raw bytes, like the other downloads.
        client.get("$baseUrl/contacts/$contactId/statement/pdf").ok().body()
    }

    suspend fun downloadContactStatementExcel(contactId: Int): ByteArray = safeRequest {
        client.get("$baseUrl/contacts/$contactId/statement/excel").ok().body()
    }
}
