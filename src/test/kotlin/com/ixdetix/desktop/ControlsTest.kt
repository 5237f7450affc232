/*
 * Checks that clicking a PrimaryButton inside a LocalTapArea sends a Stats event carrying both the
 * area and the button's tag. The event goes to a local HTTP server whose handler keeps only the
 * body of the last request.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ControlsTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aTapInsideATapAreaReachesStatsWithItsArea() {
        var body = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/event") { exchange ->
            body = exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            Stats.eventsUrl = "http://127.0.0.1:${server.address.port}/api/event"
            // Off first, so events queued earlier in this JVM are dropped.
            Stats.isEnabled = false
            Stats.isEnabled = true
            var clicked = 0
            runComposeUiTest {
                setContent {
                    // The surrounding tap area is what puts "area":"plan" into the event; the
                    // button supplies only its tag.
                    CompositionLocalProvider(LocalTapArea provides "plan") {
                        PrimaryButton("Make a plan", tag = "quit_plan") { clicked++ }
                    }
                }
                onNodeWithText("Make a plan").performClick()
            }
            // The body is read right after this line, so the assertion depends on flush having
            // delivered the batch by the time it returns.
            Stats.flush()
            assertEquals(1, clicked)
            assertTrue("\"area\":\"plan\"" in body && "\"button\":\"quit_plan\"" in body, body)
        } finally {
            // Turning Stats off in finally keeps later tests in the JVM from queuing events for a
            // server that is stopped.
            Stats.isEnabled = false
            server.stop(0)
        }
    }
}
