/*
 * Tests crash and feedback reports against an in-process HTTP server on a free port. The server
 * parses each JSON body into a map of strings and answers 201. A fresh server is made per test
 * instance and stopped after each test. The crash test records crashes in the real app data
 * directory and answers the crash question twice. After Send the crash reaches the server; after
 * Don't send it is kept only in crash.log. The feedback test checks email validation and the
 * posted fields.
 */
package com.ixdetix.desktop.report

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.license.ProblemReport
import com.ixdetix.license.ReportClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalTestApi::class)
class ReportsTest {
    /**
     * Handlers run on the server's threads while the test thread reads the list, hence the
     * synchronized wrapper.
     */
    private val received = Collections.synchronizedList(mutableListOf<Map<String, String>>())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/report") { ex ->
            val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            // Every JSON value must be a primitive. Its content becomes the map's string value.
            received += body.mapValues { it.value.jsonPrimitive.content }
            // Status 201 with -1 means the response has no body.
            ex.sendResponseHeaders(201, -1)
            ex.close()
        }
        start()
    }
    /**
     * The same sender serves the crash question, the crash log flush and the feedback dialog.
     */
    private val send: (ProblemReport) -> Boolean = { ReportClient.send(it, "http://127.0.0.1:${server.address.port}/api/report") }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun aRecordedCrashIsSentAfterSendAndKeptAfterDontSend() = runComposeUiTest {
        val data = DesktopAppStateStore.defaultAppDataDirectory()
        // Uses the real default app data directory, so earlier reports are removed to keep old
        // crashes out of the question.
        File(data, "reports").deleteRecursively()
        DesktopReports.recordCrash(IllegalStateException("first failure"), "test")
        var round by mutableStateOf(0)
        // Changing round rebuilds CrashQuestion, so the second crash gets its own question.
        setContent { key(round) { CrashQuestion(send) } }
        onNodeWithText("Send").performClick()
        // The send is asynchronous, so the test polls until the server has a body.
        waitUntil(timeoutMillis = 5_000) { received.isNotEmpty() }
        assertEquals("crash", received[0]["kind"])
        assertTrue("first failure" in received[0].getValue("message"))

        DesktopReports.recordCrash(IllegalStateException("second failure"), "test")
        round++
        onNodeWithText("Don\u2019t send").performClick()
        waitForIdle()
        // Don't send leaves nothing awaiting upload, so the flush below has nothing from it to
        // post.
        assertTrue(DesktopReports.crashLog.awaiting().isEmpty())
        DesktopReports.crashLog.flush(send)
        assertTrue(received.none { "second failure" in it.getValue("message") })
        // The declined crash is still written to crash.log on disk.
        assertTrue("second failure" in File(data, "crash.log").readText())
    }

    @Test
    fun feedbackPostsItsTextAndReplyEmail() = runComposeUiTest {
        setContent { FeedbackDialog(stage = null, onDismiss = {}, send = send) }
        // Fields are matched by their label text, which hasText finds along with the typed value.
        onNode(hasSetTextAction() and hasText("Your feedback")).performTextInput("The tray menu is long")
        onNode(hasSetTextAction() and hasText("Your email (optional)")).performTextInput(" not-an-address ")
        onNodeWithText("Message Sam").performClick()
        onNodeWithText("Please enter a valid email address.").assertExists()

        // The field is now found by the invalid text it holds, including its spaces.
        onNode(hasSetTextAction() and hasText("not-an-address", substring = true)).performTextReplacement("me@example.org")
        onNodeWithText("Message Sam").performClick()
        // The invalid attempt posted nothing, so a single body means only the valid one went out.
        waitUntil(timeoutMillis = 5_000) { received.size == 1 }
        val report = received.single()
        assertEquals("me@example.org", report["replyEmail"])
        assertEquals("feedback", report["kind"])
        assertEquals("The tray menu is long", report["message"])
        assertEquals(DesktopReports.reportPlatform, report["platform"])
        onNodeWithText("Thank you").assertExists()
    }
}
