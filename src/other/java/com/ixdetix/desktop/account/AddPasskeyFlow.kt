/*
 * Runs the add-passkey sequence: get a session token, fetch a request through requestPasskey,
 * build the credential with DesktopPasskeys.create, then submit it through addPasskeyOutcome and
 * pass the result to showOutcome. The problem slot is cleared first, and isWorking is lowered on
 * every return path.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey
import com.ixdetix.license.PasskeyRequestOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adds a passkey: fetches a request, creates the credential through [DesktopPasskeys], then
 *  submits it and shows the outcome. Cancelling simply returns. */
internal suspend fun addPasskeyFlow(
    currentSessionToken: suspend () -> String?,
    isWorking: MutableState<Boolean>,
    problem: MutableState<String?>,
    client: AccountClient,
    deviceLabel: String,
    passkeys: MutableState<List<AccountPasskey>>,
) {
    isWorking.value = true
    problem.value = null
    val token = currentSessionToken()
    if (token == null) {
        problem.value = NO_SESSION
        isWorking.value = false
        return
    }
    val asked = requestPasskey(client, token)
    if (asked !is PasskeyRequestOutcome.Ready) {
        when (asked) {
            PasskeyRequestOutcome.NeedsSignIn -> problem.value = NO_SESSION
            PasskeyRequestOutcome.Offline -> problem.value = OFFLINE
            PasskeyRequestOutcome.ServerUnavailable -> problem.value = UNAVAILABLE
            else -> throw NoWhenBranchMatchedException()
        }
        isWorking.value = false
        return
    }
    // A null answer from create counts as a cancel, so the busy flag drops and no problem is set.
    val answer = DesktopPasskeys.create(asked.request) ?: run {
        isWorking.value = false
        return
    }
    // Submission runs on the IO dispatcher; the Ready cast inside addPasskeyOutcome holds because
    // of the check above.
    val outcome = withContext(Dispatchers.IO) {
        addPasskeyOutcome(client, token, asked, answer, deviceLabel)
    }
    showOutcome(passkeys, problem, outcome)
    isWorking.value = false
}
