/*
 * Wraps the account server's HTTP endpoints behind suspend calls on an AccountTransport and turns
 * each status code and body into an outcome case rather than letting errors escape. Email sign-in
 * is two calls, requestCode and then signIn. Both sign-ins go through the private session
 * overload, which adds the install id and hands the send to the internal session parser;
 * claimCheckout reuses that parser on its own success response. Most bodies are read with the
 * hand-rolled field scanner, while the device listing is decoded with kotlinx Json. Every public
 * call catches Exception, and isOffline decides whether a failure reads as Offline or as the
 * server being unavailable.
 */
package com.ixdetix.license

import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * The email-code sign-in. The address is the identifier on both calls, and the
 * code the person types is sent to the server to be checked.
 *
 * This fails *cleanly*: every outcome is a distinct case the caller surfaces
 * in words a person can act on.
 */
class AccountClient(
    internal val transport: AccountTransport,
    internal val baseUrl: String = AccountEndpoint.base,
) {

    /**
     * Shared by every instance, so one provider set by the platform applies to all clients.
     */
    companion object {
        /**
         * The stable per-install id sent on session requests. Injected by the
         * platform; when it is unset or blank the field is simply omitted.
         */
        @Volatile
        var installIdProvider: () -> String? = { null }

        /** The default message when the server refuses without saying why. */
        val DEFAULT_REFUSAL: String
            get() = t("That code did not work. Codes last 15 minutes and can only be used once.")
    }

    /**
     * ignoreUnknownKeys lets the devices body carry fields that DevicesDto does not declare
     * without failing the decode.
     */
    internal val deviceJson = Json { ignoreUnknownKeys = true }

    suspend fun requestCode(email: String): AccountCodeOutcome = try {
        // The language rides along so the sign-in email leaves in the locale the
        // person chose.
        val response = transport.post(
            "$baseUrl/api/account/code",
            mapOf("email" to email, "language" to L10n.language),
        )
        // Every status other than 200, including a 4xx, reads as ServerUnavailable, because this
        // call has no Refused case.
        if (response.status == 200) AccountCodeOutcome.Sent else AccountCodeOutcome.ServerUnavailable
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A thrown exception can still mean the server answered badly; only the class-name check
        // in isOffline makes it Offline.
        if (isOffline(e)) AccountCodeOutcome.Offline else AccountCodeOutcome.ServerUnavailable
    }

    suspend fun signIn(
        email: String,
        code: String,
        deviceFingerprint: String,
        deviceLabel: String? = null,
    ): AccountSignInOutcome = session(
        "/api/account/verify",
        buildMap {
            put("email", email)
            put("code", code)
            put("deviceFingerprint", deviceFingerprint)
            // A null label leaves the key out rather than sending an empty value.
            if (deviceLabel != null) put("deviceLabel", deviceLabel)
        },
    )

    /**
     * The same exchange, but proving the identity with a provider's token and
     * nonce rather than an email code.
     */
    suspend fun signInWithProvider(
        provider: SignInProvider,
        token: ProviderToken,
        deviceFingerprint: String,
        deviceLabel: String? = null,
    ): AccountSignInOutcome = session(
        "/api/account/federated",
        buildMap {
            put("provider", provider.wireName)
            put("idToken", token.idToken)
            put("nonce", token.nonce)
            put("deviceFingerprint", deviceFingerprint)
            if (deviceLabel != null) put("deviceLabel", deviceLabel)
            // The authorization code is optional on the token and is only sent when present.
            token.authorizationCode?.let { put("authorizationCode", it) }
        },
    )

    /**
     * The request both sign-ins send, plus the install identity when one is
     * available and not blank.
     */
    private suspend fun session(path: String, body: Map<String, String>): AccountSignInOutcome {
        // installIdProvider is called again on every sign-in, so a change to the provider takes
        // effect on the next request; a blank id such as "  " is dropped just like null.
        val installId = installIdProvider()?.takeIf { it.isNotBlank() }
        return session {
            // The plus operator builds a new map, so the caller's body map is left unchanged.
            transport.post("$baseUrl$path", if (installId != null) body + ("installId" to installId) else body)
        }
    }

    /** Turn a session response into an outcome, shared by code and provider sign-in and claims. */
    internal suspend fun session(send: suspend () -> AccountResponse): AccountSignInOutcome = try {
        val response = send()
        when {
            response.status == 200 -> {
                // All three fields go through the same scanner, so an empty string counts as
                // missing.
                val sessionToken = field(response.body, "sessionToken")
                val refreshToken = field(response.body, "refreshToken")
                val expiresAt = field(response.body, "expiresAt")
                // A 200 that lacks any one of the three values reads as ServerUnavailable rather
                // than as a partial sign-in.
                if (sessionToken.isNullOrEmpty() || refreshToken.isNullOrEmpty() || expiresAt.isNullOrEmpty()) {
                    // A sign-in without a complete session is treated as unavailable.
                    AccountSignInOutcome.ServerUnavailable
                } else {
                    // hasAccess matches only the literal text with either no space or one space
                    // after the colon, so it reads false whenever the key is absent.
                    AccountSignInOutcome.SignedIn(
                        sessionToken = sessionToken,
                        refreshToken = refreshToken,
                        expiresAt = expiresAt,
                        hasAccess = response.body.contains("\"hasAccess\":true") ||
                            response.body.contains("\"hasAccess\": true"),
                        plan = field(response.body, "plan"),
                        email = field(response.body, "email"),
                    )
                }
            }
            // Any 4xx is treated as a refusal, and the server's own error text is used when it
            // supplies one, otherwise DEFAULT_REFUSAL.
            response.status in 400..499 ->
                AccountSignInOutcome.Refused(field(response.body, "error") ?: DEFAULT_REFUSAL)
            else -> AccountSignInOutcome.ServerUnavailable
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // This catch also covers failures thrown inside send, so the claim path's pre-fetched
        // response can only fail at parsing.
        if (isOffline(e)) AccountSignInOutcome.Offline else AccountSignInOutcome.ServerUnavailable
    }

    /**
     * Claim a checkout session. [bearer], when given, is sent as the request's
     * authorization; [attach] adds the attach flag to the body.
     *
     * Any failure, including a network one, reads as [ClaimOutcome.Unavailable].
     */
    suspend fun claimCheckout(
        sessionId: String,
        claim: String,
        deviceFingerprint: String,
        deviceLabel: String? = null,
        bearer: String? = null,
        attach: Boolean = false,
    ): ClaimOutcome {
        // Unlike the other calls, this catch does not consult isOffline, so an unreachable host
        // also ends as Unavailable.
        return try {
            // Same as the sign-in paths above: the install id rides along when
            // one is available.
            val installId = installIdProvider()?.takeIf { it.isNotBlank() }
            val body = buildMap {
                put("sessionId", sessionId)
                put("claim", claim)
                put("deviceFingerprint", deviceFingerprint)
                if (deviceLabel != null) put("deviceLabel", deviceLabel)
                if (installId != null) put("installId", installId)
                // The flag is sent as the string "true" because the body map holds only strings;
                // when attach is false the key is left out.
                if (attach) put("attach", "true")
            }
            // bearer is passed straight through, so a null bearer means the claim is sent without
            // authorization.
            val response = transport.post("$baseUrl/api/billing/claim", body, bearer)
            // The branch order matters: the mismatch check must run before the final else, or a
            // 200 mismatch body would be sent to the session parser.
            when {
                // 202: the purchase is not settled yet, so the caller can wait.
                response.status == 202 -> ClaimOutcome.Pending
                // A successful response whose paid address differs from the
                // signed-in one; both are handed back so both can be shown.
                response.status == 200 &&
                    (response.body.contains("\"mismatch\":true") ||
                        response.body.contains("\"mismatch\": true")) -> ClaimOutcome.Mismatch(
                    paidEmail = field(response.body, "paidEmail") ?: "",
                    signedInEmail = field(response.body, "signedInEmail") ?: "",
                    firstName = field(response.body, "firstName")?.takeIf { it.isNotBlank() },
                )
                // Reached only when the status is not 200 or 202, for example 403 gives Refused
                // and 503 gives Unavailable.
                response.status != 200 ->
                    if (response.status in 400..499) ClaimOutcome.Refused else ClaimOutcome.Unavailable
                else -> {
                    // The claim endpoint answers with a session body, so the
                    // success response goes straight to the existing parser.
                    val outcome = session { response }
                    if (outcome is AccountSignInOutcome.SignedIn) {
                        ClaimOutcome.Claimed(
                            outcome,
                            firstName = field(response.body, "firstName")?.takeIf { it.isNotBlank() },
                        )
                    } else {
                        // A 200 whose body lacks a complete session, for example one with no
                        // refreshToken, ends here.
                        ClaimOutcome.Unavailable
                    }
                }
            }
        } catch (e: Exception) {
            // Here an exception means only Unavailable, whatever its cause.
            ClaimOutcome.Unavailable
        }
    }

    /**
     * Start moving a store subscription to an email address: step one of two,
     * which asks the server to send a code that [finishLink] spends.
     */
    suspend fun startLink(
        purchaseToken: String,
        productId: String,
        email: String,
        deviceFingerprint: String,
    ): AccountLinkOutcome = link("send", purchaseToken, productId, email, null, deviceFingerprint)

    /** Step two: confirm the move with the code from the email. */
    suspend fun finishLink(
        purchaseToken: String,
        productId: String,
        email: String,
        code: String,
        deviceFingerprint: String,
    ): AccountLinkOutcome = link("confirm", purchaseToken, productId, email, code, deviceFingerprint)

    /**
     * step is "send" for startLink and "confirm" for finishLink, and only the confirm step passes
     * a code.
     */
    private suspend fun link(
        step: String,
        purchaseToken: String,
        productId: String,
        email: String,
        code: String?,
        deviceFingerprint: String,
    ): AccountLinkOutcome = try {
        val response = transport.post(
            "$baseUrl/api/account/link",
            buildMap {
                put("step", step)
                put("platform", "google")
                put("purchaseToken", purchaseToken)
                put("productId", productId)
                put("email", email)
                put("deviceFingerprint", deviceFingerprint)
                // The language the confirmation email is sent in.
                put("language", L10n.language)
                // When code is null, the key is left out of the body.
                if (code != null) put("code", code)
            },
        )
        when {
            response.status == 200 -> {
                val linked = field(response.body, "email")
                // A 200 with an email value means the move is done, while a 200 without one means
                // only that a code was sent, which is the expected answer to the send step.
                if (linked != null) AccountLinkOutcome.Linked(linked) else AccountLinkOutcome.Sent
            }
            // 409 and 402 must be checked before the general 4xx range below, or they would
            // collapse into Refused.
            response.status == 409 ->
                AccountLinkOutcome.AddressTaken(
                    field(response.body, "error") ?: t("That email is already being used for another subscription."),
                )
            response.status == 402 ->
                AccountLinkOutcome.NotSubscribed(field(response.body, "error") ?: t("This subscription is not active."))
            response.status in 400..499 ->
                AccountLinkOutcome.Refused(field(response.body, "error") ?: DEFAULT_REFUSAL)
            else -> AccountLinkOutcome.ServerUnavailable
        }
    } catch (e: Exception) {
        if (isOffline(e)) AccountLinkOutcome.Offline else AccountLinkOutcome.ServerUnavailable
    }

    /** Ask the server for this account's billing portal URL. */
    suspend fun billingPortalUrl(sessionToken: String): BillingPortalOutcome = try {
        // The session token goes in the same slot claimCheckout uses for bearer, and the body is
        // empty.
        val response = transport.post("$baseUrl/api/billing/portal", emptyMap(), sessionToken)
        when (response.status) {
            // A 200 without a portalUrl value is treated as the server being unavailable.
            200 -> field(response.body, "portalUrl")
                ?.let { BillingPortalOutcome.Opened(it) }
                ?: BillingPortalOutcome.ServerUnavailable
            401 -> BillingPortalOutcome.NeedsSignIn
            // No billing account behind this sign-in.
            404 -> BillingPortalOutcome.NoBillingAccount
            else -> BillingPortalOutcome.ServerUnavailable
        }
    } catch (e: Exception) {
        if (isOffline(e)) BillingPortalOutcome.Offline else BillingPortalOutcome.ServerUnavailable
    }

    /** The devices signed in under this account, plus the limit. */
    suspend fun devices(sessionToken: String): AccountDevicesOutcome = try {
        val response = transport.get("$baseUrl/api/account/devices", sessionToken)
        when (response.status) {
            // A body that fails to decode throws inside the try; its exception name matches none
            // of the offline markers, so it reads as ServerUnavailable.
            200 -> deviceJson.decodeFromString(DevicesDto.serializer(), response.body).let {
                AccountDevicesOutcome.Loaded(it.devices, it.limit)
            }
            401 -> AccountDevicesOutcome.NeedsSignIn
            else -> AccountDevicesOutcome.ServerUnavailable
        }
    } catch (e: Exception) {
        if (isOffline(e)) AccountDevicesOutcome.Offline else AccountDevicesOutcome.ServerUnavailable
    }

    /** Sign one device out by the id the listing returned. */
    suspend fun removeDevice(sessionToken: String, deviceId: String): AccountDeviceRemovalOutcome = try {
        // Removal is a POST to the same path the listing reads with GET.
        val response = transport.post(
            "$baseUrl/api/account/devices",
            mapOf("deviceId" to deviceId),
            sessionToken,
        )
        when {
            // A successful removal returns the refreshed listing and limit, so the caller can
            // replace its list without fetching again.
            response.status == 200 -> deviceJson.decodeFromString(DevicesDto.serializer(), response.body).let {
                AccountDeviceRemovalOutcome.Removed(it.devices, it.limit)
            }
            // 401 and 404 are checked first so that only other 4xx codes become Refused.
            response.status == 401 -> AccountDeviceRemovalOutcome.NeedsSignIn
            // The device is not known to the server.
            response.status == 404 -> AccountDeviceRemovalOutcome.NotFound
            response.status in 400..499 ->
                AccountDeviceRemovalOutcome.Refused(field(response.body, "error") ?: DEFAULT_REFUSAL)
            else -> AccountDeviceRemovalOutcome.ServerUnavailable
        }
    } catch (e: Exception) {
        if (isOffline(e)) AccountDeviceRemovalOutcome.Offline else AccountDeviceRemovalOutcome.ServerUnavailable
    }

    /**
     * Send the device's trial snapshot to the signed-in account. Best-effort:
     * a failure is swallowed and nothing is returned.
     */
    suspend fun sendTrialSnapshot(sessionToken: String, fields: Map<String, String>) {
        try {
            // The response is ignored, so even a 4xx or 5xx status goes unnoticed by the caller.
            transport.post("$baseUrl/api/account/trial-snapshot", fields, sessionToken)
        } catch (e: Exception) {
            // Nothing is queued or retried.
        }
    }

    /**
     * Delete the signed-in account. The outcome reports whether the server said
     * a subscription is still active.
     */
    suspend fun deleteAccount(sessionToken: String): AccountDeleteOutcome = try {
        val response = transport.post("$baseUrl/api/account/delete", emptyMap(), sessionToken)
        when {
            response.status == 200 ->
                AccountDeleteOutcome.Deleted(
                    subscriptionStillActive =
                        response.body.contains(Regex("\"subscriptionStillActive\"\\s*:\\s*true")),
                )
            response.status == 401 -> AccountDeleteOutcome.NeedsSignIn
            response.status in 400..499 ->
                AccountDeleteOutcome.Refused(field(response.body, "error") ?: DEFAULT_REFUSAL)
            else -> AccountDeleteOutcome.ServerUnavailable
        }
    } catch (e: Exception) {
        if (isOffline(e)) AccountDeleteOutcome.Offline else AccountDeleteOutcome.ServerUnavailable
    }

    /**
     * Pull one string-valued field out of the small JSON the server returns,
     * without a JSON parser. Returns null when the key is missing, its value is
     * not a string, or the string is empty.
     */
    internal fun field(json: String, name: String): String? {
        val key = "\"$name\""
        // Each match of the quoted key is tried in turn, so an earlier match used as a value is
        // skipped. In {"plan":"email","email":"a@b"}, the first "email" is followed by a comma
        // rather than a colon, so the search moves on and returns a@b.
        var index = json.indexOf(key)
        while (index >= 0) {
            var i = index + key.length
            while (i < json.length && json[i].isWhitespace()) i++
            if (i < json.length && json[i] == ':') {
                i++
                while (i < json.length && json[i].isWhitespace()) i++
                if (i >= json.length || json[i] != '"') return null
                // An empty string value reads as absent: callers check
                // emptiness and presence as one.
                return readString(json, i).ifEmpty { null }
            }
            // Searching from index + 1 finds the next occurrence of the key.
            index = json.indexOf(key, index + 1)
        }
        return null
    }

    /**
     * Reads from just after the opening quote up to the next unescaped quote, or to the end of the
     * text when no quote closes it.
     */
    private fun readString(json: String, openQuote: Int): String {
        val out = StringBuilder()
        var i = openQuote + 1
        while (i < json.length && json[i] != '"') {
            // A backslash escape is decoded, so a\"b yields a"b and \n yields a newline; an
            // unknown escape appends the character after the backslash as is.
            if (json[i] == '\\' && i + 1 < json.length) {
                i++
                val hex = if (json[i] == 'u' && i + 4 < json.length) {
                    json.substring(i + 1, i + 5).toIntOrNull(16)?.takeIf { it >= 0 }
                } else {
                    null
                }
                when {
                    hex != null -> { out.append(hex.toChar()); i += 4 }
                    json[i] == 'n' -> out.append('\n')
                    json[i] == 't' -> out.append('\t')
                    json[i] == 'r' -> out.append('\r')
                    json[i] == 'b' -> out.append('\b')
                    json[i] == 'f' -> out.append('\u000C')
                    else -> out.append(json[i])
                }
            } else {
                out.append(json[i])
            }
            i++
        }
        return out.toString()
    }

    /**
     * A host-not-found or connection failure, read by the exception's class
     * name rather than its type.
     */
    internal fun isOffline(error: Exception): Boolean {
        // For example, java.net.UnknownHostException has the simple name UnknownHostException,
        // which contains "UnknownHost", so it reads as offline; a timeout counts as offline too.
        val name = error::class.simpleName.orEmpty()
        return "UnknownHost" in name || "ConnectException" in name ||
            "SocketTimeout" in name || "NoRouteToHost" in name ||
            "PortUnreachable" in name
    }
}
