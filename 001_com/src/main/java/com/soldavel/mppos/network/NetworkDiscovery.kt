/*
 * Finds a server on the local network that answers HTTP 2xx on port 8081 at the system status
 * path, returning its address or null. It first probes the saved address from NetworkConfig, then
 * scans every prefix that getLocalSubnets returns. Within each prefix, likely host numbers are
 * tried first, in concurrent batches of 30. One short-timeout HttpClient is shared by all probes
 * and is closed on every exit path.
 */
package com.soldavel.mppos.network

import com.soldavel.mppos.getLocalSubnets
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object NetworkDiscovery {

    /**
     * Runs on the Default dispatcher and calls onProgress once per subnet before scanning it.
     */
    suspend fun discoverServer(onProgress: (String) -> Unit = {}): String? = withContext(Dispatchers.Default) {
        val subnets = getLocalSubnets()
        // مهلة زمنية قصيرة لتسريع عملية المسح
        val client = HttpClient {
            install(HttpTimeout) {
                // Each probe gives up after 800 ms, so a batch of 30 concurrent probes waits about
                // that long rather than on every dead host.
                requestTimeoutMillis = 800L
                connectTimeoutMillis = 800L
            }
        }

        try {
            val currentIp = NetworkConfig.serverAddress.trim()
            // An empty saved address, or one naming loopback, is not probed and goes straight to
            // the subnet scan.
            if (currentIp.isNotEmpty() && !currentIp.contains("localhost") && !currentIp.contains("127.0.0.1")) {
                try {
                    val response = client.get {
                        url("http://$currentIp:8081/api/system/status")
                    }
                    if (response.status.value in 200..299) {
                        client.close()
                        return@withContext currentIp
                    }
                } catch (_: Throwable) {}
            }

            for (prefix in subnets) {
                onProgress("جاري البحث في النطاق $prefix*...")
                
                // عناوين IP المقترحة تُفحص أولاً
                val preferredIps = listOf(
                    "${prefix}1",
                    "${prefix}100",
                    "${prefix}90",
                    "${prefix}10",
                    "${prefix}50",
                    "${prefix}2",
                    "${prefix}254",
                    "${prefix}5",
                    "${prefix}20",
                    "${prefix}30",
                    "${prefix}40",
                    "${prefix}60",
                    "${prefix}70",
                    "${prefix}80"
                )
                
                // دمج العناوين المقترحة مع باقي النطاق
                val allIps = (1..254).map { "$prefix$it" }
                // Every preferred number lies in 1..254, so targets holds 254 entries with the 14
                // preferred ones first, e.g. prefix+"100" comes before prefix+"3".
                val targets = preferredIps + allIps.filter { it !in preferredIps }
                
                // فحص العناوين على دفعات متوازية من 30 عنواناً
                targets.chunked(30).forEach { chunk ->
                    val deferreds = chunk.map { ip ->
                        async {
                            try {
                                val response = client.get {
                                    url("http://$ip:8081/api/system/status")
                                }
                                if (response.status.value in 200..299) {
                                    ip
                                } else {
                                    null
                                }
                            } catch (_: Throwable) {
                                // Timeouts, refused connections and other errors all count as no
                                // server at that address.
                                null
                            }
                        }
                    }
                    
                    // Results are awaited in list order, so the earliest-listed responder in a
                    // batch wins, not the fastest; 254 targets give eight batches of 30 and one of
                    // 14.
                    for (deferred in deferreds) {
                        val foundIp = deferred.await()
                        if (foundIp != null) {
                            client.close()
                            return@withContext foundIp
                        }
                    }
                }
            }
            // No host answered in any subnet.
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        } finally {
            try {
                // Close is wrapped because the success paths have already closed the client before
                // returning.
                client.close()
            } catch (_: Throwable) {}
        }
    }
}
