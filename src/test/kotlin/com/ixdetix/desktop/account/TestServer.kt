package com.ixdetix.desktop.account

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A 127.0.0.1 server for one test, on [port] or a free one: answers by path and keeps every request it saw. */
class TestServer(val answers: MutableMap<String, Pair<Int, String>>, port: Int = 0) : AutoCloseable {
    data class Seen(val method: String, val path: String, val bearer: String?, val body: String)

    val seen = CopyOnWriteArrayList<Seen>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val path = ex.requestURI.path
            seen += Seen(ex.requestMethod, path, ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "), body)
            // Answers come a moment late, as over a network, so a screen has drawn its waiting state.
            Thread.sleep(300)
            val (status, text) = answers[path] ?: (404 to "{}")
            val bytes = text.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun requests(path: String) = seen.filter { it.path == path }

    override fun close() = server.stop(0)
}

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
internal fun androidx.compose.ui.test.ComposeUiTest.isShown(text: String): Boolean {
    return onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
