/*
 * Runs UpdateService against a local JDK HttpServer that serves a feed and installer bytes and
 * counts installer downloads. Each test sets the feed text with offer and calls prepare, and some
 * then drive UpdateOffer through its UI states. The transport fetches the feed for real but sends
 * every download to the local installer path, so the https URL in the feed is never fetched.
 */
package com.ixdetix.desktop.update

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class UpdateCheckTest {
    /**
     * The installer body; a feed matches it when it carries this content's SHA-256, as computed by
     * UpdateDownload.sha256.
     */
    private val installer = "new build".toByteArray()
    /**
     * Read by the handler on every request, so offer can change the response between calls.
     */
    private var feed = ""
    private var downloads = 0
    /**
     * Port 0 lets the system pick a free port, which base reads back, and a backlog of 0 uses the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/feed.json") { ex ->
            val body = feed.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        createContext("/installer") { ex ->
            downloads++
            ex.sendResponseHeaders(200, installer.size.toLong()); ex.responseBody.use { it.write(installer) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val folder = createTempDirectory().toFile()

    // The feed must name an approved https host; the download itself is served from this test's server.
    private val transport = object : UpdateTransport {
        val http = HttpUpdateTransport()
        override fun fetchFeed(url: String) = http.fetchFeed(url)
        // The url argument is ignored, so every download comes from this server.
        override fun download(url: String, destination: File) = http.download("$base/installer", destination)
    }
    private val service = UpdateService(
        feedUrl = "$base/feed.json",
        installed = AppVersion.parse("1.4.2"),
        transport = transport,
        downloadDirectory = { folder },
    )

    private fun offer(version: String, sha256: String) {
        // The extra field is not one of the named ones, so the feed parser must tolerate unknown
        // fields.
        feed = """{"version":"$version","url":"https://updates.example/TheLongView-$version.exe","sha256":"$sha256","extra":1}"""
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun theSameVersionIsUpToDateAndQuietUnlessAsked() = runBlocking {
        // Writes the installer to a scratch file to hash it, so the feed's checksum matches the
        // served bytes.
        offer("1.4.2", UpdateDownload.sha256(File(folder, "x").apply { writeBytes(installer) }))
        // A version equal to the installed 1.4.2 counts as up to date, and nothing is downloaded.
        assertEquals(UpdateService.Outcome.UpToDate, service.prepare())
        assertEquals(0, downloads)
        val updates = UpdateOffer(service)
        // A quiet check that finds no update leaves the state at Quiet.
        updates.checkQuietly()
        assertEquals(UpdateUiState.Quiet, updates.state)
        updates.startAskedCheck()
        // An asked check stays in Checking until onCheckingShown is called, and only then shows
        // the result.
        assertEquals(UpdateUiState.Checking, updates.state)
        updates.onCheckingShown()
        assertEquals(UpdateUiState.UpToDate, updates.state)
    }

    @Test
    fun aNewerBuildIsDownloadedAndRefusedWithoutTheMakersSignature() = runBlocking {
        // 1.5 is newer than 1.4.2, so the installer is downloaded once and its checksum matches;
        // the refusal must come from the missing signature.
        offer("1.5", UpdateDownload.sha256(File(folder, "x").apply { writeBytes(installer) }))
        val outcome = service.prepare()
        assertIs<UpdateService.Outcome.Unavailable>(outcome)
        assertTrue("not signed by us" in outcome.detail, outcome.detail)
        assertEquals(1, downloads)
        // No installer file is left in the folder after a refusal.
        assertFalse(File(folder, "TheLongView-Setup-1.5.exe").exists())
        val updates = UpdateOffer(service)
        updates.startAskedCheck()
        updates.onCheckingShown()
        assertEquals(UpdateUiState.CouldNotCheck, updates.state)
    }

    @Test
    fun aDownloadWithTheWrongChecksumIsThrownAway() {
        // Sixty-four hex characters have the form of a SHA-256 value but do not match the
        // installer's hash.
        offer("1.5", "ab".repeat(32))
        val outcome = service.prepare()
        assertIs<UpdateService.Outcome.Unavailable>(outcome)
        assertTrue("was not the one the feed named" in outcome.detail, outcome.detail)
        assertFalse(File(folder, "TheLongView-Setup-1.5.exe").exists())
    }
}
