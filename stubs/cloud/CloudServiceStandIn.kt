// STAND-IN: this file takes the place of the maker's cloud sign-up and subscription service, which
// the client reaches in cloud mode (NetworkConfig.cloudAddress). That service is not rebuilt here.
// Sign-up (POST /api/cloud/register) is answered with a subscriber that has not paid (status
// PENDING_PAYMENT, no days); nothing here ever marks a subscription paid. A cloud login
// (POST /api/login with X-Tenant-ID) is refused: TENANT_NOT_FOUND for a tenant that never signed
// up, SUBSCRIPTION_NOT_PAID for one that did. Argument: [port, default 8091], e.g.
//   mvn -B -q -pl stubs exec:java -Dexec.mainClass=com.soldavel.mppos.stubs.CloudServiceStandInKt -Dexec.args="8091"
// The client is pointed at it with its cloud_address setting (NetworkConfig.cloudAddress = "http://127.0.0.1:8091").
package com.soldavel.mppos.stubs

import com.soldavel.mppos.CloudAuthResponse
import com.soldavel.mppos.CloudRegisterRequest
import com.soldavel.mppos.CloudSubscriber
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.concurrent.ConcurrentHashMap

fun main(args: Array<String>) {
    cloudService(args.getOrNull(0)?.toIntOrNull() ?: 8091).start(wait = true)
}

fun cloudService(port: Int) = embeddedServer(Netty, port = port, host = "127.0.0.1") {
    install(ContentNegotiation) { json() }
    val tenants = ConcurrentHashMap<String, CloudSubscriber>()
    routing {
        post("/api/cloud/register") {
            val request = call.receive<CloudRegisterRequest>()
            val now = System.currentTimeMillis()
            // The tenant is derived from the user name as the client's performLogin does.
            val tenant = request.username.lowercase().replace(Regex("[^a-z0-9_]"), "")
            val subscriber = CloudSubscriber(
                id = tenants.size + 1, storeName = request.storeName, username = request.username,
                phone = request.phone, email = request.email, trialStartAt = now, durationDays = 0,
                daysRemaining = 0, status = "PENDING_PAYMENT", createdAt = now, tenantId = tenant
            )
            tenants[tenant] = subscriber
            call.respond(CloudAuthResponse(true, "Sign-up received for ${request.storeName}: the subscription awaits payment (PENDING_PAYMENT)", subscriber))
        }
        post("/api/login") {
            val tenant = call.request.header("X-Tenant-ID").orEmpty()
            if (tenants.containsKey(tenant)) call.respondText("SUBSCRIPTION_NOT_PAID: $tenant", status = HttpStatusCode.PaymentRequired)
            else call.respondText("TENANT_NOT_FOUND: $tenant", status = HttpStatusCode.NotFound)
        }
    }
}
