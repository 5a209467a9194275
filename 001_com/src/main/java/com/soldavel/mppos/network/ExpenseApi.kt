/*
 * Wraps the backend's expense endpoints in suspend calls over one shared Ktor client. Each call
 * builds its URL from the configured base address, exchanges JSON, and runs through safeRequest so
 * callers only see Exception types. The Auth plugin attaches a bearer token when ProductApi holds
 * one.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.Expense
import com.soldavel.mppos.ExpenseCategory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class ExpenseApi {
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                // Fields the server sends beyond the Kotlin models are skipped instead of failing
                // decoding.
                ignoreUnknownKeys = true
                prettyPrint = true
                isLenient = true
            })
        }
        install(Auth) {
            bearer {
                loadTokens { 
                    // With no stored token this yields null, so requests go out without an
                    // Authorization header.
                    ProductApi.authToken?.let { BearerTokens(it, "") }
                }
            }
        }
    }
    
    /**
     * A getter, so a changed NetworkConfig.baseUrl applies to the next request.
     */
    private val baseUrl get() = NetworkConfig.baseUrl

    /**
     * Exceptions pass through unchanged; any other Throwable is rethrown as an Exception with a
     * "Connection failed" message.
     */
    private suspend inline fun <T> safeRequest(crossinline block: suspend () -> T): T {
        return try {
            block()
        } catch (e: Exception) {
            throw e
        } catch (e: Throwable) {
            throw Exception("Connection failed: ${e.message}")
        }
    }

    suspend fun getCategories(): List<ExpenseCategory> = safeRequest {
        client.get("$baseUrl/expenses/categories").body()
    }

    suspend fun addCategory(category: ExpenseCategory): ExpenseCategory = safeRequest {
        client.post("$baseUrl/expenses/categories") {
            contentType(ContentType.Application.Json)
            setBody(category)
        }.body()
    }

    suspend fun getExpenses(): List<Expense> = safeRequest {
        client.get("$baseUrl/expenses").body()
    }

    suspend fun addExpense(expense: Expense): Expense = safeRequest {
        client.post("$baseUrl/expenses") {
            contentType(ContentType.Application.Json)
            setBody(expense)
        }.body()
    }

    /**
     * Returns the raw response, so callers must check its status themselves.
     */
    suspend fun deleteExpense(id: Int): HttpResponse = safeRequest {
        client.delete("$baseUrl/expenses/$id")
    }
}
