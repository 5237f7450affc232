package com.ixdetix.license

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class LicenseAndAccountTest {
    /** Path → (status, body) the server answers with; requests are recorded as "path auth body". */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    private val requests = mutableListOf<String>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    private class MemoryStore(var refresh: String?, var cache: CachedEntitlementSnapshot? = null) : LicenseStoring {
        override fun loadRefreshToken() = refresh
        override fun saveRefreshToken(token: String) { refresh = token }
        override fun clearRefreshToken() { refresh = null }
        override fun deviceFingerprint() = "fp-1"
        override fun loadEntitlement() = cache
        override fun saveEntitlement(snapshot: CachedEntitlementSnapshot) { cache = snapshot }
        override fun clearEntitlement() { cache = null }
    }

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) {
                requests += "$path ${exchange.requestHeaders.getFirst("Authorization")} ${exchange.requestBody.readBytes().decodeToString()}"
            }
            val (status, body) = answers[path] ?: (404 to "{}")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @AfterEach
    fun stop() = server.stop(0)

    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun licenceSessionSuccessErrorsAndRefusal() = runBlocking {
        val now = Instant.now()
        answers["/api/session"] = 200 to
            """{"expiresAt":"${now.plusSeconds(3600)}","entitlement":{"status":"active","hasAccess":true},"refreshToken":"r2","sessionToken":"s1"}"""
        val store = MemoryStore("r1")
        val manager = LicenseManager(HttpLicenseSessionTransport(base), store, deviceLabelProvider = { null })
        assertTrue(manager.refreshEntitlement(now))
        assertEquals("r2", store.refresh)
        assertEquals("s1", manager.currentSessionToken(now))
        assertTrue(requests.single().contains("\"refreshToken\":\"r1\",\"deviceFingerprint\":\"fp-1\"}"))

        // A server error or an unreachable server keeps what is known.
        answers["/api/session"] = 500 to "{}"
        assertTrue(manager.refreshEntitlement(now))
        assertTrue(LicenseManager(HttpLicenseSessionTransport("http://127.0.0.1:${closedPort()}"), store).refreshEntitlement(now))
        assertEquals("r2", store.refresh)

        // 401: the credentials are forgotten and access ends.
        answers["/api/session"] = 401 to "{}"
        assertFalse(manager.refreshEntitlement(now))
        assertNull(store.refresh)
        assertNull(store.cache)
        assertNull(manager.currentSessionToken(now))
    }

    @Test
    fun cachedEntitlementHonoursTheOfflineGrace() {
        val now = Instant.now()
        fun cache(age: Duration) = CachedEntitlementSnapshot("active", true, null, null, now.minus(age))
        assertTrue(LicenseManager(HttpLicenseSessionTransport(base), MemoryStore(null, cache(Duration.ofDays(13))), now = now).isPremium)
        assertFalse(LicenseManager(HttpLicenseSessionTransport(base), MemoryStore(null, cache(Duration.ofDays(15))), now = now).isPremium)
    }

    @Test
    fun accountClientSignInRefusalSignInAgainAndOffline() = runBlocking {
        val client = AccountClient(HttpAccountTransport(), base)
        answers["/api/account/code"] = 200 to "{}"
        assertEquals(AccountCodeOutcome.Sent, client.requestCode("a@b.co"))

        answers["/api/account/verify"] = 200 to
            """{"sessionToken":"s","refreshToken":"r","expiresAt":"2030-01-01T00:00:00Z","hasAccess": true,"email":"a@b.co"}"""
        val signedIn = client.signIn("a@b.co", "123456", "fp-1") as AccountSignInOutcome.SignedIn
        assertTrue(signedIn.hasAccess)
        answers["/api/account/verify"] = 400 to """{"error":"That code has expired."}"""
        assertEquals(AccountSignInOutcome.Refused("That code has expired."), client.signIn("a@b.co", "1", "fp-1"))

        answers["/api/account/devices"] = 401 to """{"error":"unauthorized"}"""
        assertEquals(AccountDevicesOutcome.NeedsSignIn, client.devices("tok"))
        assertTrue(requests.last().startsWith("/api/account/devices Bearer tok"))

        // A blank bearer sends no Authorization header at all.
        answers["/api/billing/prices"] = 500 to ""
        assertNull(WebStore(baseUrl = base).prices())
        assertTrue(requests.last().startsWith("/api/billing/prices null"))

        val offline = AccountClient(HttpAccountTransport(), "http://127.0.0.1:${closedPort()}")
        assertEquals(AccountCodeOutcome.Offline, offline.requestCode("a@b.co"))
    }
}
