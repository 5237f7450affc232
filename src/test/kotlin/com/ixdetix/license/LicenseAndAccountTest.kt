package com.ixdetix.license

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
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
        answers["/api/account/verify"] = 400 to """{"error":"Caf\u00e9 is closed.\nTry again."}"""
        assertEquals(AccountSignInOutcome.Refused("Café is closed.\nTry again."), client.signIn("a@b.co", "1", "fp-1"))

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

    @Test
    fun installLinkSendsOnlyValidAddresses() {
        val events = mutableListOf<String>()
        val url = "$base/api/install-link"
        val controller = InstallLinkController("setup", "linux", "en", { e, s, p, l -> InstallLinkClient.send(e, s, p, l, url) }, { _, props -> events += props["action"].toString() })
        controller.edit("not-an-address")
        controller.send()
        assertTrue(controller.state.invalidShown)
        assertTrue(requests.isEmpty())

        answers["/api/install-link"] = 202 to ""
        controller.edit(" a@b.co ")
        controller.send()
        assertTrue(controller.state.showsSentTag)
        assertTrue(requests.single().endsWith("""{"email":"a@b.co","source":"setup","platform":"linux","language":"en"}"""))
        answers["/api/install-link"] = 400 to ""
        controller.send()
        assertEquals(InstallLinkPhase.IDLE, controller.state.phase)
        assertTrue(controller.state.invalidShown)
        assertEquals(listOf("send_tapped", "send_tapped", "sent", "send_again"), events)
        assertEquals(InstallLinkResult.FAILED, InstallLinkClient.send("a@b.co", "setup", "linux", "en", "http://127.0.0.1:${closedPort()}/x"))
    }

    @Test
    fun crashesWaitForConsentThenSend() {
        val log = CrashLog(Files.createTempDirectory("crash").toFile())
        val report = ProblemReport(ProblemReport.CRASH, "linux", "1.0", "pc", signature = CrashLog.signature(IllegalStateException("boom")))
        log.record(report)
        assertEquals(listOf(report), log.awaiting())
        log.answer(send = true)
        answers["/api/report"] = 500 to ""
        log.flush { ReportClient.send(it, "$base/api/report") }
        answers["/api/report"] = 201 to ""
        log.flush { ReportClient.send(it, "$base/api/report") }
        assertEquals(2, requests.size)
        assertTrue(requests.last().contains(""""kind":"crash","platform":"linux","appVersion":"1.0","device":"pc","signature":"IllegalStateException: boom"""))
        log.flush { error("nothing is left to send") }
    }

    @Test
    fun checkoutOnlyHandsBackStripe() = runBlocking {
        val store = WebStore(baseUrl = base)
        answers["/api/billing/checkout"] = 200 to """{"checkoutUrl":"https://elsewhere.example/pay"}"""
        assertNull(store.checkoutUrl(PlanKind.ANNUAL, "USD", null, "app", "en"))
        answers["/api/billing/checkout"] = 200 to """{"checkoutUrl":"https://checkout.stripe.com/c/pay/cs_test_a1"}"""
        assertEquals("https://checkout.stripe.com/c/pay/cs_test_a1", store.checkoutUrl(PlanKind.MONTHLY, "USD", "", "app", "en"))
        assertTrue(requests.last().contains("\"billingCycle\":\"monthly\""))
        answers["/api/billing/checkout"] = 409 to """{"error":"Already subscribed"}"""
        assertNull(store.checkoutUrl(PlanKind.LIFETIME, "USD", null, "app", "en"))
        assertEquals("Already subscribed", store.refusal)
    }
}
