package com.ixdetix.license

import kotlinx.serialization.Serializable

/** A passkey challenge: its token and the WebAuthn options as JSON text. */
data class PasskeyRequest(val challengeToken: String, val options: String)

sealed class PasskeyRequestOutcome {
    data class Ready(val request: PasskeyRequest) : PasskeyRequestOutcome()
    object NeedsSignIn : PasskeyRequestOutcome()
    object Offline : PasskeyRequestOutcome()
    object ServerUnavailable : PasskeyRequestOutcome()
}

@Serializable
internal data class PasskeysDto(val passkeys: List<AccountPasskey> = emptyList())
