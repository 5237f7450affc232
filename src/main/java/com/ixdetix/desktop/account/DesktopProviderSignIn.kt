package com.ixdetix.desktop.account

import com.ixdetix.desktop.PremiumLink
import com.ixdetix.format.i18n.t
import com.ixdetix.license.BrowserFlow
import com.ixdetix.license.OAuthClients
import com.ixdetix.license.ProviderSignIn
import com.ixdetix.license.ProviderToken
import com.ixdetix.license.SignInProvider

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Desktop's sign-in for Apple / Google / Microsoft: the provider flow runs in the user's own browser,
 * and the redirect is caught by a loopback HTTP listener.
 */
internal object DesktopProviderSignIn {

    /** The providers shown to a desktop consumer. */
    val providers: List<SignInProvider> = listOf(SignInProvider.APPLE, SignInProvider.GOOGLE, SignInProvider.MICROSOFT)

    /**
     * Runs the full local sign-in for [provider] and returns the provider token.
     */
    suspend fun token(provider: SignInProvider): ProviderToken? = withContext(Dispatchers.IO) {
        // Port 0 lets the OS pick a free port. Binding to loopback keeps the listener off other
        // hosts, and the backlog of 1 suits the single redirect it expects.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            // Cancelling the coroutine must also tear down the blocked accept() — closing the socket is
            // what unblocks it.
            coroutineContext[Job]?.invokeOnCompletion { server.close() }
            val port = server.localPort
            val browser = object : BrowserFlow {
                override suspend fun run(url: String, redirectUri: String): String? {
                    if (!PremiumLink.open(url)) return null
                    // 300_000 ms is five minutes. If the browser never returns, the flow yields
                    // null instead of waiting forever.
                    return withTimeoutOrNull(300_000L) { awaitRedirect(server, port) }
                }
            }
            when (provider) {
                SignInProvider.GOOGLE -> ProviderSignIn.run(OAuthClients.googleDesktop(port), browser) { url, body ->
                    ProviderSignIn.httpPost(url, body)
                }
                SignInProvider.MICROSOFT -> ProviderSignIn.run(
                    OAuthClients.microsoftDesktop(port),
                    browser,
                ) { url, body -> ProviderSignIn.httpPost(url, body) }
                SignInProvider.APPLE -> ProviderSignIn.apple("d$port", browser)
            }
        }
    }

    /** Waits for the provider to bounce the browser back, and returns the full callback URL. */
    internal fun awaitRedirect(server: ServerSocket, port: Int): String? {
        // Matches the five-minute coroutine timeout. On expiry accept() throws
        // SocketTimeoutException, which is an IOException and so returns null.
        val deadline = System.currentTimeMillis() + 300_000L
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0L) return null
            server.soTimeout = remaining.toInt()
            val client = try {
                server.accept()
            } catch (_: IOException) {
                return null // timed out or cancelled
            }
            client.use { socket ->
                // A connection that sends nothing in time is dropped, and the next one is awaited.
                socket.soTimeout = minOf(remaining, 10_000L).toInt()
                val request = try {
                    BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine().orEmpty()
                } catch (_: IOException) {
                    ""
                }
                // A request line such as "GET /cb?code=x HTTP/1.1" splits into method, target and
                // version. Index 1 keeps the path plus query.
                val target = request.split(" ").getOrNull(1)
                if (target != null) {
                    val page = "<!doctype html><meta charset=utf-8><title>The Long View</title>" +
                        "<body style=\"font:16px system-ui;margin:3em\"><p>${t("You can close this tab and go back to The Long View.")}</p>"
                    // Content-Length needs the byte count, not the character count, because the translated
                    // text may hold multi-byte characters.
                    val body = page.toByteArray()
                    socket.getOutputStream().write(
                        ("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray() + body,
                    )
                    return "http://localhost:$port$target"
                }
            }
        }
    }
}
