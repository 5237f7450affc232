package com.ixdetix.desktop.account

import com.ixdetix.desktop.PremiumLink
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.license.PasskeyRequest
import com.ixdetix.license.ProviderSignIn

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64

import kotlin.text.Charsets
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Passkey sign-in and registration on the desktop, carried out in the user's browser and
 * returned to a listener on the loopback address.
 */
object DesktopPasskeys {
    /** Sign in with a passkey in the browser. Null if it was cancelled or failed. */
    suspend fun signIn(): Pair<PasskeyRequest, String>? {
        return handoff(mode = "in", enroll = null)
    }

    /**
     * Register a new passkey. Null if it was cancelled, failed, or answered a different
     * challenge than the one requested.
     */
    suspend fun create(request: PasskeyRequest): String? =
        handoff(mode = "add", enroll = request)?.takeIf { it.first.challengeToken == request.challengeToken }?.second

    /**
     * Hand a passkey request to the user's browser and wait for the credential to come back.
     *
     * The request travels in the URL `#fragment`, which the browser does not send to the server.
     */
    private suspend fun handoff(mode: String, enroll: PasskeyRequest?): Pair<PasskeyRequest, String>? = withContext(Dispatchers.IO) {
        // Port 0 takes any free port, and binding to loopback keeps the listener reachable only
        // from this machine.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        server.use {
            // Closing the socket unblocks the wait for the redirect when the caller is cancelled.
            coroutineContext[Job]?.invokeOnCompletion { server.close() }
            val callback = "d${server.localPort}"
            val state = "$callback.${ProviderSignIn.randomString()}"
            // Sign-in sends no request, so its URL ends right after the state.
            val ask = enroll?.let {
                val ask = buildJsonObject {
                    put("challengeToken", JsonPrimitive(it.challengeToken))
                    put("options", Json.parseToJsonElement(it.options))
                }.toString()
                "." + Base64.getUrlEncoder().withoutPadding().encodeToString(ask.toByteArray(Charsets.UTF_8))
            }.orEmpty()
            // If no browser could be opened, nothing will ever redirect back, so there is no point
            // waiting.
            if (!PremiumLink.open("${ServerUrl.current}/passkey#$mode.$state$ask")) return@withContext null

            val redirect = withTimeoutOrNull(5.minutes) { DesktopProviderSignIn.awaitRedirect(server, server.localPort) } ?: return@withContext null
            val query = ProviderSignIn.query(redirect)
            // The redirect must carry back exactly the state sent out, including its random part,
            // so a redirect answering some other request is ignored.
            if (query["state"] != state) return@withContext null
            // Bad Base64, malformed JSON or a payload that is not an object ends the attempt with
            // null instead of throwing.
            try {
                val payload = query["passkey"] ?: return@withContext null
                val json = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
                val event = Json.parseToJsonElement(json).jsonObject
                val token = (event["challengeToken"] as? JsonPrimitive)?.content ?: return@withContext null
                val credential = event["credential"]?.jsonObject ?: return@withContext null
                // Only the challenge token comes back with the credential, so the options are left
                // empty and create compares the token to the one it requested.
                PasskeyRequest(token, "") to credential.toString()
            } catch (e: Exception) {
                null
            }
        }
    }
}
