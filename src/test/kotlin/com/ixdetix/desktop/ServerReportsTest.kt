/*
 * Tests TermsAcceptanceStore and UsageReporter against a local HTTP server that records the path
 * and Authorization header of each request, in arrival order, in posts. MemoryStorage stands in
 * for both storage interfaces, so any sent-or-pending state lasts only for one test. Each test
 * swaps a variable read by a lambda (the token or the clock) between calls to drive the next
 * decision.
 */
package com.ixdetix.desktop

import com.ixdetix.domain.UsageCounts
import com.ixdetix.license.HttpAccountTransport
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ServerReportsTest {
    /**
     * The server's handler thread appends to this list, so the appends are synchronized on it.
     */
    private val posts = mutableListOf<Pair<String, String?>>()
    private lateinit var server: HttpServer
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * A single map serves as both terms storage and usage storage.
     */
    private class MemoryStorage : TermsStorage, UsageStorage {
        private val values = mutableMapOf<String, String>()
        override fun get(key: String): String? = values[key]
        override fun put(key: String, value: String) { values[key] = value }
    }

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            synchronized(posts) { posts += exchange.requestURI.path to exchange.requestHeaders.getFirst("Authorization") }
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun termsAreSentOnceThenOnceMoreWhenSignedIn() = runBlocking {
        var token: String? = null
        // The token lambda reads the variable on each call. The expected trace is: the first
        // sendPending posts with no Authorization header; once a token exists, one more post goes
        // out with a Bearer header; the third sendPending posts nothing.
        val terms = TermsAcceptanceStore(MemoryStorage(), HttpAccountTransport(), { "install" }, "1.0", { "en" }, { token }, baseUrl = base)
        terms.accept()
        terms.sendPending()
        token = "session"
        terms.sendPending()
        terms.sendPending()

        assertEquals(listOf("/api/terms/accept" to null, "/api/terms/accept" to "Bearer session"), posts)
    }

    @Test
    fun usageIsSentAtMostDailyAndWeeklyWhenUnchanged() = runBlocking {
        var now = Instant.parse("2026-12-01T10:00:00Z")
        // The clock lambda reads now on each call, so the lines below move time without waiting.
        val usage = UsageReporter(MemoryStorage(), HttpAccountTransport(), { "install" }, "1.0", { null }, { now }, baseUrl = base)
        val counts = UsageCounts(checkIns = 3, daysActive = 2)
        // The expected trace is as follows. The first call sends. The changed counts at the same
        // moment do not, which is the daily limit. After 2 days, counts equal to the last sent
        // ones do not. At 8 days, they do, which is the weekly resend. That gives two posts in
        // all.
        usage.sendIfDue(counts)
        usage.sendIfDue(counts.copy(checkIns = 4))
        now += Duration.ofDays(2)
        usage.sendIfDue(counts)
        now += Duration.ofDays(6)
        usage.sendIfDue(counts)

        assertEquals(listOf("/api/usage", "/api/usage"), posts.map { it.first })
    }
}
