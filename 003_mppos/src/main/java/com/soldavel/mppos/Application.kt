/*
 * Starts the process in one of two modes: a one-shot admin password recovery, or a long-running
 * HTTP and WebSocket server. main checks the command-line flags first. Recovery mode initialises
 * the database, updates the admin row inside a transaction and exits, so the server never starts
 * in that run. Otherwise the database is initialised, then Netty starts and runs module, which
 * installs WebSockets, CORS, JSON content negotiation and JWT authentication before declaring
 * routes. Routes are either public (static files, health, auth, status, the WebSocket) or nested
 * under the "auth-jwt" provider, whose validation also compares a per-user token claim with
 * KioskService.getActiveToken.
 */
package com.soldavel.mppos

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.routes.authRoutes
import com.soldavel.mppos.routes.contactRoutes
import com.soldavel.mppos.routes.expenseRoutes
import com.soldavel.mppos.routes.financialRoutes
import com.soldavel.mppos.routes.inventoryRoutes
import com.soldavel.mppos.routes.maintenanceRoutes
import com.soldavel.mppos.routes.reportRoutes
import com.soldavel.mppos.routes.salesRoutes
import com.soldavel.mppos.routes.systemRoutes
import com.soldavel.mppos.routes.systemStatusRoute
import com.soldavel.mppos.routes.userRoutes
import com.soldavel.mppos.security.JwtConfig
import com.soldavel.mppos.security.PasswordHasher
import com.soldavel.mppos.utils.routeWebSocket
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.jwt.jwt
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import java.io.File
import kotlin.system.exitProcess
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update

fun main(args: Array<String>) {
    if (args.contains("--reset-admin") || args.contains("--reset-admin-password")) {
        // indexOf returns -1 when the flag is absent, so passIndex becomes 0 and the default
        // password is used. With args ["--reset-admin-password", "x"], passIndex is 1 and newPass
        // is "x". If the flag is the last argument, passIndex equals args.size and the default is
        // used too.
        val passIndex = args.indexOf("--reset-admin-password") + 1
        val newPass = if (passIndex > 0 && passIndex < args.size) args[passIndex] else "123456"
        
        println("==================================================")
        println("[RECOVERY] Resetting Admin Password...")
        
        DatabaseFactory.init()
        try {
            // update returns the number of matched rows, so 0 means no user named "admin" exists.
            // The same statement stores the hashed password and reactivates the account.
            val updated = transaction {
                Users.update({ Users.username eq "admin" }) {
                    it[password] = PasswordHasher.hash(newPass)
                    it[isActive] = true
                }
            }
            if (updated > 0) {
                println("[SUCCESS] Admin password reset to: '$newPass'")
            } else {
                println("[ERROR] User 'admin' not found!")
            }
        } catch (e: Exception) {
            println("[ERROR] Failed to reset admin password: ${e.message}")
        }
        println("==================================================")
        // Exits with status 0 in every outcome, ending the process before the normal server setup
        // below can run.
        exitProcess(0)
    }

    // The database is initialised before the engine starts accepting requests.
    DatabaseFactory.init()
    embeddedServer(Netty, port = 8081, host = "0.0.0.0", module = Application::module)
        .start(wait = true)
}

fun Application.module() {
    install(WebSockets) {
        // Sends a ping every 15 seconds and allows 15 seconds for a session to respond before it
        // is considered timed out.
        pingPeriod = 15.toDuration(DurationUnit.SECONDS)
        timeout = 15.toDuration(DurationUnit.SECONDS)
        maxFrameSize = Long.MAX_VALUE
        masking = false
    }

    install(CORS) {
        // Any origin may call the API, and Authorization is listed so that browser preflight
        // checks allow the bearer token header.
        anyHost()
        allowHeader("Content-Type")
        allowHeader("Authorization")
        allowHeader("Accept")
        allowMethod(HttpMethod.Options)
        allowMethod(HttpMethod.Put)
        allowMethod(HttpMethod.Delete)
        allowMethod(HttpMethod.Patch)
        allowNonSimpleContentTypes = true
    }

    install(ContentNegotiation) {
        // isLenient lets request decoding accept relaxed JSON such as unquoted strings, while
        // prettyPrint indents every response body.
        json(Json {
            prettyPrint = true
            isLenient = true
        })
    }

    install(Authentication) {
        jwt("auth-jwt") {
            realm = "MP POS Server"
            // A token passes only if it is signed with HMAC256 using JwtConfig.secret and carries
            // exactly this audience and issuer.
            verifier(
                JWT.require(Algorithm.HMAC256(JwtConfig.secret))
                    .withAudience("mppos-users")
                    .withIssuer("http://0.0.0.0:8081/")
                    .build()
            )
            // Returning null from validate makes the provider reject the call instead of attaching
            // a principal.
            validate { credential ->
                val userId = credential.payload.subject
                val token = credential.payload.getClaim("token").asString()
                if (userId != null && token != null) {
                    val activeToken = KioskService.getActiveToken(userId)
                    // A valid signature is not enough: the token claim must equal the value
                    // KioskService returns for the subject. A token whose claim differs, including
                    // when that value is null, is rejected even if it has not expired.
                    if (activeToken != token) {
                        println("[JWT] Token mismatch for user $userId. kicked by single-device policy.")
                        return@validate null
                    }
                    JWTPrincipal(credential.payload)
                } else null
            }
        }
    }

    routing {
        // Files under www, resolved relative to the working directory, are served from the site
        // root, with index.html as the default document.
        staticFiles("/", File("www")) {
            default("index.html")
        }
        staticFiles("/download", File("downloads"))
        
        get("/api/health") {
            call.respondText("OK")
        }

        // These /api routes sit outside authenticate, so they need no token; the WebSocket at
        // /api/ws is handed to routeWebSocket.
        route("/api") {
            // Public API
            authRoutes()
            systemStatusRoute()
            
            webSocket("/ws") { routeWebSocket(this) }
        }

        // Uses the same /api prefix, but every nested route requires a principal from the
        // "auth-jwt" provider.
        authenticate("auth-jwt") {
            route("/api") {
                contactRoutes()
                inventoryRoutes()
                salesRoutes()
                financialRoutes()
                userRoutes()
                reportRoutes()
                expenseRoutes()
                systemRoutes()
                maintenanceRoutes()
            }
        }
    }
}
