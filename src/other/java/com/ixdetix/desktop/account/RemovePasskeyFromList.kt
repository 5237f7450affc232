/*
 * Removes one passkey through the account client, keeping isWorking raised for the whole attempt
 * and writing either a no-session problem or the request outcome into the shared Compose states.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removePasskeyFromList(
    currentSessionToken: suspend () -> String?,
    isWorking: MutableState<Boolean>,
    problem: MutableState<String>,
    passkeys: MutableState<List<AccountPasskey>>,
    client: AccountClient,
    passkey: AccountPasskey,
) {
    isWorking.value = true
    val sessionToken = currentSessionToken()
    if (sessionToken == null) {
        problem.value = NO_SESSION
        isWorking.value = false
        return
    }
    // Only the request runs on the IO dispatcher; the state writes after it resume on the caller's
    // context.
    val outcome = withContext(Dispatchers.IO) {
        removePasskeyOutcome(client, sessionToken, passkey)
    }
    passkeys.showOutcome(problem, outcome)
    isWorking.value = false
}
