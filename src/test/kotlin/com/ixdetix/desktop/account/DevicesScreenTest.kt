/*
 * Loads the device list from a TestServer and removes the current device through DevicesScreen.
 * The test expects the screen to sign out, close itself, and send exactly one POST that carries
 * the session token and names the device.
 */
package com.ixdetix.desktop.account

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.license.AccountClient
import com.ixdetix.license.HttpAccountTransport
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class DevicesScreenTest {
    /**
     * Two devices are listed and only the first is the current one; the limit field is part of the
     * answer shape.
     */
    private val devices = """{"devices":[
        {"id":"here","label":"This computer","lastSeenAt":"2026-12-01T10:00:00Z","isCurrent":true},
        {"id":"phone","label":"Phone","lastSeenAt":"2026-11-01T10:00:00Z","isCurrent":false}],"limit":10}"""

    @Test
    fun removingThisDeviceSignsOut() = TestServer(mutableMapOf(
        "/api/account/devices" to (200 to devices),
    )).use { server ->
        var signedOut = false
        var closed = false
        runComposeUiTest {
            setContent {
                DevicesScreen(
                    currentSessionToken = { "sess-3" },
                    onSignedOut = { signedOut = true },
                    onDismiss = { closed = true },
                    client = AccountClient(HttpAccountTransport(), server.url),
                )
            }
            // Waits until the list has loaded from the delayed server.
            waitUntil(timeoutMillis = 5_000) { isShown("Phone") }
            onAllNodesWithText("Remove").onFirst().performClick()
            // The test expects this second click, on the last "Remove" node, to confirm the
            // removal of the first row.
            onAllNodesWithText("Remove").onLast().performClick()
            waitUntil(timeoutMillis = 5_000) { signedOut }
        }
        assertTrue(closed)
        // single() requires exactly one POST among all the requests the server saw.
        val removal = server.seen.single { it.method == "POST" }
        assertEquals("sess-3", removal.bearer)
        assertTrue("here" in removal.body)
    }
}
