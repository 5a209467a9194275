/*
 * Wraps the server's maintenance endpoints for centers and tickets in suspend calls over one
 * shared Ktor client. Each call builds its URL from NetworkConfig.baseUrl, sends JSON, and either
 * decodes the reply into app models or returns the raw HttpResponse for deletes and status
 * updates. Requests carry a bearer token read from ProductApi.authToken, so that token must be set
 * before authorized calls. Every call runs through safeRequest.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.MaintenanceCenter
import com.soldavel.mppos.MaintenanceStatus
import com.soldavel.mppos.MaintenanceTicket
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class MaintenanceApi {
    /**
     * When decoding replies, these JSON settings skip fields the models lack and accept lenient
     * input.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                prettyPrint = true
                isLenient = true
            })
        }
        install(Auth) {
            bearer {
                loadTokens {
                    // With no stored token nothing is loaded, and requests go out without an
                    // Authorization header.
                    ProductApi.authToken?.let { BearerTokens(it, "") }
                }
            }
        }
    }

    /**
     * Kept as a function so each request reads the base URL at call time.
     */
    private fun getBaseUrl() = NetworkConfig.baseUrl

    /**
     * Exceptions are rethrown unchanged; only other Throwables, such as Errors, become a new
     * Exception whose message starts with "Connection failed".
     */
    private suspend inline fun <T> safeRequest(block: suspend () -> T): T {
        return try {
            block()
        } catch (e: Exception) {
            throw e
        } catch (e: Throwable) {
            throw Exception("Connection failed: ${e.message}")
        }
    }

    // --- Centers ---
    suspend fun getCenters(): List<MaintenanceCenter> = safeRequest {
        client.get("${getBaseUrl()}/maintenance/centers").body()
    }

    suspend fun addCenter(center: MaintenanceCenter): MaintenanceCenter = safeRequest {
        client.post("${getBaseUrl()}/maintenance/centers") {
            contentType(ContentType.Application.Json)
            setBody(center)
        }.body()
    }

    /**
     * The response status is not checked here, so the caller decides what counts as success.
     */
    suspend fun deleteCenter(id: Int): HttpResponse = safeRequest {
        client.delete("${getBaseUrl()}/maintenance/centers/$id")
    }

    // --- Tickets ---
    suspend fun getTickets(): List<MaintenanceTicket> = safeRequest {
        client.get("${getBaseUrl()}/maintenance/tickets").body()
    }

    suspend fun addTicket(ticket: MaintenanceTicket): MaintenanceTicket = safeRequest {
        client.post("${getBaseUrl()}/maintenance/tickets") {
            contentType(ContentType.Application.Json)
            setBody(ticket)
        }.body()
    }

    suspend fun updateTicketStatus(
        id: Int,
        status: MaintenanceStatus,
        technicianNotes: String? = null,
        costPrice: Float? = null,
        customerPrice: Float? = null,
        maxPriceLimit: Float? = null
    ): HttpResponse = safeRequest {
        // Values are sent as strings and null optionals are omitted; costPrice 12.5 with no notes
        // gives only status and "costPrice": "12.5".
        val body = buildMap<String, String> {
            put("status", status.name)
            technicianNotes?.let { put("technicianNotes", it) }
            costPrice?.let { put("costPrice", it.toString()) }
            customerPrice?.let { put("customerPrice", it.toString()) }
            maxPriceLimit?.let { put("maxPriceLimit", it.toString()) }
        }
        client.put("${getBaseUrl()}/maintenance/tickets/$id/status") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    suspend fun deleteTicket(id: Int): HttpResponse = safeRequest {
        client.delete("${getBaseUrl()}/maintenance/tickets/$id")
    }
}
