package com.ixdetix.license

import com.ixdetix.format.i18n.t
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private const val SIGN_IN = "/api/account/passkey"
private const val PASSKEYS = "/api/account/passkeys"

/** The refusal shown when passkey sign-in does not end in a session. */
private val passkeyRefusal: String get() = t("That passkey did not work. Try again, or use your email instead.")

/** The refusal shown when a passkey cannot be added or removed. */
private val passkeyNotAdded: String get() = t("That passkey was not added. Try again.")

/**
 * Open a passkey sign-in: ask the account API for the options and challenge token the device's
 * credential framework needs, on the shared [AccountClient] transport.
 */
suspend fun AccountClient.passkeySignInRequest(): PasskeyRequestOutcome = request {
    transport.post(baseUrl + SIGN_IN, mapOf("step" to "options"))
}

/**
 * Sign in with the passkey the device chose in the operating system's framework — `credential` is its
 * JSON. The client's generic refusal is replaced with the passkey-specific one.
 */
suspend fun AccountClient.signInWithPasskey(
    request: PasskeyRequest,
    credential: String,
    deviceFingerprint: String,
    deviceLabel: String? = null,
): AccountSignInOutcome {
    // A credential that is not a JSON object is refused here and never posted.
    val answer = parse(credential) ?: return AccountSignInOutcome.Refused(passkeyRefusal)
    val body = buildJsonObject {
        put("challengeToken", request.challengeToken)
        put("credential", answer)
        put("deviceFingerprint", deviceFingerprint)
        // A missing label is left out of the body rather than sent as null.
        if (deviceLabel != null) put("deviceLabel", deviceLabel)
    }
    val outcome = session {
        transport.postJson(baseUrl + SIGN_IN, body.toString())
    }
    // Only the client's generic refusal is swapped for the passkey message. A specific refusal the
    // server sent passes through unchanged.
    return if (outcome is AccountSignInOutcome.Refused && outcome.message == AccountClient.DEFAULT_REFUSAL)
        AccountSignInOutcome.Refused(passkeyRefusal) else outcome
}

/** The caller's passkeys. */
suspend fun AccountClient.passkeys(sessionToken: String): AccountPasskeysOutcome = passkeyList(passkeyNotAdded) {
    transport.get(baseUrl + PASSKEYS, sessionToken)
}

/** Request a challenge to add a passkey. The device then hands `options` to the operating system's framework. */
suspend fun AccountClient.addPasskeyRequest(sessionToken: String): PasskeyRequestOutcome = request {
    transport.post(baseUrl + PASSKEYS, mapOf("action" to "options"), sessionToken)
}

/** Add a passkey, posting back the JSON the operating system produced. */
suspend fun AccountClient.addPasskey(
    sessionToken: String,
    request: PasskeyRequest,
    credential: String,
    label: String?,
): AccountPasskeysOutcome {
    val answer = parse(credential) ?: return AccountPasskeysOutcome.Refused(passkeyNotAdded)
    val body = buildJsonObject {
        put("action", "add")
        put("challengeToken", request.challengeToken)
        put("credential", answer)
        if (label != null) put("label", label)
    }
    return passkeyList(passkeyNotAdded) {
        transport.postJson(baseUrl + PASSKEYS, body.toString(), sessionToken)
    }
}

/** Remove a passkey from the account. */
suspend fun AccountClient.removePasskey(sessionToken: String, id: String): AccountPasskeysOutcome =
    passkeyList(passkeyNotAdded) {
        transport.post(baseUrl + PASSKEYS, mapOf("action" to "remove", "id" to id), sessionToken)
    }

/** Read the credential JSON a client handed back — `null` when it is not a JSON object, which is refused, not sent. */
private fun AccountClient.parse(credential: String): JsonObject? =
    try {
        deviceJson.parseToJsonElement(credential).jsonObject
    } catch (e: Exception) {
        null
    }

/** Shared shape of the two challenge-opening exchanges (sign-in and add). */
private suspend fun AccountClient.request(send: suspend () -> AccountResponse): PasskeyRequestOutcome {
    val response = try {
        send()
    } catch (e: Exception) {
        return if (isOffline(e)) PasskeyRequestOutcome.Offline else PasskeyRequestOutcome.ServerUnavailable
    }
    return try {
        when (response.status) {
            200 -> {
                val token = field(response.body, "challengeToken")
                val options = try {
                    deviceJson.parseToJsonElement(response.body).jsonObject["options"] as? JsonObject
                } catch (e: Exception) {
                    null
                }
                // Ready needs both the token and an options object. A 200 missing either is
                // treated as a server failure.
                if (token != null && options != null)
                    PasskeyRequestOutcome.Ready(PasskeyRequest(token, options.toString()))
                else PasskeyRequestOutcome.ServerUnavailable
            }
            // Unlike the passkeys exchanges, a 4xx other than 401 is not a refusal here. It falls
            // through to ServerUnavailable.
            401 -> PasskeyRequestOutcome.NeedsSignIn
            else -> PasskeyRequestOutcome.ServerUnavailable
        }
    } catch (e: Exception) {
        if (isOffline(e)) PasskeyRequestOutcome.Offline else PasskeyRequestOutcome.ServerUnavailable
    }
}

/** Shared shape of the three passkeys exchanges — list, add, remove — which answer with the full set. */
private suspend fun AccountClient.passkeyList(
    refusal: String,
    send: suspend () -> AccountResponse,
): AccountPasskeysOutcome {
    // A failure while sending has no status to inspect. The only split is Offline versus
    // ServerUnavailable.
    val response = try {
        send()
    } catch (e: Exception) {
        return if (isOffline(e)) AccountPasskeysOutcome.Offline else AccountPasskeysOutcome.ServerUnavailable
    }
    // A 200 body that does not decode as PasskeysDto lands in this catch and becomes
    // ServerUnavailable, unless isOffline says otherwise.
    return try {
        when {
            response.status == 200 -> AccountPasskeysOutcome.Loaded(
                deviceJson.decodeFromString<PasskeysDto>(response.body).passkeys,
            )
            response.status == 401 -> AccountPasskeysOutcome.NeedsSignIn
            // The 401 branch comes first, so a lapsed session reads as NeedsSignIn, never as
            // Refused. Other 4xx answers show the server's "error" text, or the caller's fallback
            // when there is none.
            response.status in 400..499 ->
                AccountPasskeysOutcome.Refused(field(response.body, "error") ?: refusal)
            else -> AccountPasskeysOutcome.ServerUnavailable
        }
    } catch (e: Exception) {
        if (isOffline(e)) AccountPasskeysOutcome.Offline else AccountPasskeysOutcome.ServerUnavailable
    }
}
