package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a passkey action against the account client and shows its outcome: turns the working flag
 * on, fetches the session token, calls the client on the IO dispatcher, shows the outcome and turns
 * the working flag off again. Without a session token it reports [NO_SESSION] instead.
 */
suspend fun runPasskeyAction(
    currentSessionToken: suspend () -> String?,
    isWorking: MutableState<Boolean>,
    problem: MutableState<String>,
    client: AccountClient,
    passkey: AccountPasskey,
    passkeys: MutableState<List<AccountPasskey>>,
) {
    // Set first so the busy state also covers the token fetch.
    isWorking.value = true
    val token = currentSessionToken()
    if (token == null) {
        problem.value = NO_SESSION
        // This early return skips the reset at the end.
        isWorking.value = false
        return
    }
    // Only the client call leaves the caller's dispatcher; state updates stay on it.
    val outcome = withContext(Dispatchers.IO) { requestPasskeyOutcome(client, token, passkey) }
    show(passkeys, problem, outcome)
    isWorking.value = false
}
