/*
 * Drives the AccountSection Compose UI against a TestServer that answers canned JSON by path, with
 * an AppModel whose licence transport points at the same server. The tests cover sign-in with an
 * email code followed by sign-out, account deletion using the session token, and reading a
 * provider redirect. TestServer delays every answer, so each step waits with waitUntil under a
 * 5-second limit instead of asserting straight after a click.
 */
package com.ixdetix.desktop.account

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.HttpAccountTransport
import com.ixdetix.license.HttpLicenseSessionTransport
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Builds the body that verify returns: a session token, a refresh token, a far-off expiry, no
 * access, and the email.
 */
private fun session(token: String, refresh: String, email: String) =
    """{"sessionToken":"$token","refreshToken":"$refresh","expiresAt":"2099-01-01T00:00:00Z","hasAccess":false,"email":"$email"}"""

/**
 * Uses a new temp dir on each call, and sends licence calls to the test server, where any path
 * missing from its answers gets a 404.
 */
internal fun appModelFor(server: TestServer): AppModel {
    val dir = createTempDirectory("tlv-account").toFile()
    return AppModel(DesktopAppStateStore(dir), HttpLicenseSessionTransport(server.url), DesktopLicenseStore(dir))
}

@OptIn(ExperimentalTestApi::class)
class AccountSectionTest {
    @Test
    fun emailCodeSignInThenSignOut() = TestServer(mutableMapOf(
        "/api/account/code" to (200 to "{}"),
        "/api/account/verify" to (200 to session("sess-1", "ref-1", "sam@example.com")),
        "/api/account/sign-out" to (200 to "{}"),
    )).use { server ->
        val app = appModelFor(server)
        runComposeUiTest {
            setContent {
                // onSignedIn first remembers the email and then adopts the session, which ties the
                // section to the model's state.
                AccountSection(
                    isPremium = false,
                    linkedEmail = app.linkedAccountEmail,
                    deviceFingerprint = { app.deviceFingerprint() },
                    deviceLabel = "test",
                    onSignedIn = { email, outcome ->
                        app.rememberLinkedAccount(email)
                        app.adoptAccountSession(outcome)
                    },
                    isEntitled = false,
                    onSignOut = { app.signOutOfAccount() },
                    client = AccountClient(HttpAccountTransport(), server.url),
                )
            }
            onNodeWithText("Add your email").performClick()
            onNode(hasSetTextAction()).performTextInput("Sam@Example.com")
            onNodeWithText("Continue").performClick()
            waitUntil(timeoutMillis = 5_000) { isShown("We sent a code") }
            onNode(hasSetTextAction()).performTextInput("123456")
            onNodeWithText("Continue").performClick()
            // Waits for both the model's signed-in flag and the confirmation text, since they may
            // update at different moments.
            waitUntil(timeoutMillis = 5_000) { app.isSignedIn && isShown("Signed in as sam@example.com.") }
            assertEquals("sam@example.com", app.linkedAccountEmail)
            onNodeWithText("Sign out").performClick()
            waitUntil(timeoutMillis = 5_000) { server.requests("/api/account/sign-out").isNotEmpty() }
            waitUntil(timeoutMillis = 5_000) { isShown("Add your email") }
        }
        // single() also requires exactly one verify request, and its body must carry the entered
        // code.
        assertTrue("123456" in server.requests("/api/account/verify").single().body)
        assertTrue("ref-1" in server.requests("/api/account/sign-out").single().body)
        assertNull(app.linkedAccountEmail)
    }

    @Test
    fun deletingTheAccountSendsTheSessionToken() = TestServer(mutableMapOf(
        "/api/account/delete" to (200 to """{"subscriptionStillActive":false}"""),
    )).use { server ->
        val app = appModelFor(server)
        // The session is adopted directly, without the UI, so the test only exercises deletion.
        app.adoptAccountSession(AccountSignInOutcome.SignedIn("sess-2", "ref-2", "2099-01-01T00:00:00Z", true, null, "kim@example.com"))
        app.rememberLinkedAccount("kim@example.com")
        var deleted = false
        runComposeUiTest {
            setContent {
                AccountSection(
                    isPremium = true,
                    linkedEmail = app.linkedAccountEmail,
                    deviceFingerprint = { app.deviceFingerprint() },
                    deviceLabel = "test",
                    onSignedIn = { _, _ -> },
                    currentSessionToken = { app.currentSessionToken() },
                    onDeleted = { deleted = true },
                    client = AccountClient(HttpAccountTransport(), server.url),
                )
            }
            onNodeWithText("Delete account").performClick()
            // The first click opens the confirmation and the second confirms it.
            onNodeWithText("Delete my account").performClick()
            waitUntil(timeoutMillis = 5_000) { deleted }
        }
        // TestServer strips the "Bearer " prefix, so the recorded bearer must equal the session
        // token exactly.
        assertEquals("sess-2", server.requests("/api/account/delete").single().bearer)
    }

    @Test
    fun theProviderRedirectIsReadAfterAConnectionThatSendsNothing() {
        // The thread plays the browser against a server socket on a free port.
        ServerSocket(0).use { server ->
            thread {
                // A browser's speculative connection closes without a request.
                Socket("127.0.0.1", server.localPort).close()
                Socket("127.0.0.1", server.localPort).use {
                    it.getOutputStream().write("GET /cb?code=x HTTP/1.1\r\n\r\n".toByteArray())
                    // Reading to the end waits until awaitRedirect has answered and closed the
                    // connection.
                    it.getInputStream().readBytes()
                }
            }
            // The connection that sends nothing must be skipped. The result is expected to be
            // rebuilt as a localhost URL from the port plus the request's path and query.
            assertEquals("http://localhost:${server.localPort}/cb?code=x", DesktopProviderSignIn.awaitRedirect(server, server.localPort))
        }
    }
}
