/*
 * Tests Stats against a local server, started fresh for each test on a free port, that stores each
 * request body. One test checks that nothing is sent while sharing is off; the other checks that
 * one flush sends both event kinds in a single batch.
 */
package com.ixdetix.desktop

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class StatsTest {
    /**
     * The server's handler thread adds to this list while the test thread reads it, so the list is
     * synchronized.
     */
    private val bodies: MutableList<String> = Collections.synchronizedList(ArrayList())
    private lateinit var server: HttpServer

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/event") { exchange ->
            bodies.add(exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        // Stats is a shared object, so each test points it at its own server's port.
        Stats.eventsUrl = "http://127.0.0.1:${server.address.port}/api/event"
    }

    @AfterEach
    fun stop() {
        server.stop(0)
    }

    @Test
    fun nothingLeavesWhileSharingIsOff() {
        // With sharing off, neither tap nor track may lead to any request, even after flush.
        Stats.isEnabled = false
        Stats.tap("settings", "done")
        Stats.track("checkin_saved", mapOf("via" to "in_app"))
        Stats.flush()
        assertEquals(emptyList(), bodies)
    }

    @Test
    fun aBatchReachesTheServerWhileSharingIsOn() {
        // Off first, so events queued earlier in this JVM are dropped.
        Stats.isEnabled = false
        Stats.isEnabled = true
        // The null-valued key "first" is expected to be left out of the sent payload entirely.
        Stats.track("checkin_saved", mapOf("via" to "in_app", "first" to null))
        Stats.tap("settings", "done")
        Stats.flush()
        // Sharing is turned off before the assertions, so a failure here cannot leave Stats
        // enabled for later tests.
        Stats.isEnabled = false
        assertEquals(1, bodies.size)
        val body = bodies.single()
        assertTrue(body.startsWith("{\"batch\":["), body)
        assertTrue("\"checkin_saved\"" in body && "\"via\":\"in_app\"" in body && "\"first\"" !in body, body)
        assertTrue("\"area\":\"settings\"" in body && "\"button\":\"done\"" in body, body)
    }
}
