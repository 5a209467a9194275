/*
 * Sets up the servers the tests talk to and a headless UI driver. serverTest runs the real module
 * inside the Ktor test application with a JSON client. LiveServer starts a real Netty server once,
 * for tests that go through the client's own networking. Ui renders a composable into an
 * off-screen scene whose coroutines are only queued, then run on the test thread when await pumps
 * them, so screen work happens between frames and never alongside assertions.
 */
package com.soldavel.mppos

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.soldavel.mppos.database.DatabaseFactory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json

/**
 * Test support: the real module on the real (encrypted H2) database in target/test-run, shared by
 * every test of the run.
 */
fun serverTest(block: suspend ApplicationTestBuilder.(HttpClient) -> Unit) = testApplication {
    // The database is initialised before the module is installed, so the routes find it ready.
    DatabaseFactory.init()
    application { module() }
    // Unknown keys are ignored, so a test's model may read only some of the fields the server
    // sends.
    val client = createClient { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
    block(client)
}

/**
 * Logs in and returns the bearer token (the newest login's token is the only valid one).
 */
suspend fun HttpClient.login(username: String = "admin", password: String = "123"): String {
    val response: AuthResponse = post("/api/login") {
        contentType(ContentType.Application.Json)
        setBody(LoginRequest(username, password))
    }.body()
    // A refused login carries no token, and requireNotNull then fails with the server's message as
    // the exception text.
    return requireNotNull(response.token) { response.message }
}

/**
 * The real server on 127.0.0.1:8081, where the client's NetworkConfig points by default; started
 * once for the run, for tests that drive the client's own code.
 */
object LiveServer {
    /**
     * Stays null until the first start, after which every further start returns at once.
     */
    private var server: EmbeddedServer<*, *>? = null

    @Synchronized
    fun start() {
        if (server != null) return
        DatabaseFactory.init()
        // With wait = false, start returns once the server is running instead of blocking the
        // test's thread.
        server = embeddedServer(Netty, port = 8081, host = "127.0.0.1", module = { module() }).start(wait = false)
    }
}

/** A composable off screen, driven through its semantics. */
internal class Ui(content: @Composable () -> Unit) : AutoCloseable {
    /** The screen's coroutines run on the test's thread between frames, as on the UI thread. */
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    /**
     * Only queues the work; nothing runs until await drains the queue.
     */
    private val uiThread = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) { tasks.add(block) }
    }
    private val scene = ImageComposeScene(1000, 700, coroutineContext = uiThread, content = content)
    private fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    fun texts() = nodes().flatMap { it.texts() }
    fun await(what: String, shown: (List<String>) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Drains until the queue is empty, which includes tasks queued by the tasks that just
            // ran.
            while (true) tasks.poll()?.run() ?: break
            scene.render()
            if (shown(texts())) return
            // After 20 seconds of rendering and polling every 50 ms, fails with what was awaited
            // and the texts then on screen.
            check(System.currentTimeMillis() < end) { "no $what in ${texts()}" }
            Thread.sleep(50)
        }
    }
    /**
     * Merged semantics put a button's label on the clickable node itself, so the text and the
     * click action are matched on one node. first throws if no node matches.
     */
    fun clickable(text: String) = nodes().first { text in it.texts() && SemanticsActions.OnClick in it.config }
    fun click(text: String) = clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
    /**
     * field indexes only the nodes that accept text, in semantics order.
     */
    fun type(field: Int, value: String) = nodes().filter { SemanticsActions.SetText in it.config }[field]
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    fun node(text: String) = nodes().first { text in it.texts() }
    /** The clickable nodes that show no text (icon buttons without a description), in screen order. */
    fun iconButtons() = nodes().filter { it.texts().isEmpty() && SemanticsActions.OnClick in it.config }
    /** A mouse press and release in the middle of the node that shows text. */
    fun press(text: String) = node(text).boundsInWindow.center.let { centre ->
        scene.sendPointerEvent(PointerEventType.Press, centre)
        scene.sendPointerEvent(PointerEventType.Release, centre)
    }
    /**
     * Releases the off-screen scene; callers use it through use so it is closed even when an await
     * fails.
     */
    override fun close() = scene.close()
}
