package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey
import com.ixdetix.license.PasskeyRequestOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the account server for a challenge, hands it to the OS to create
 * a passkey, then registers the signed answer and shows the outcome. The
 * two server requests each run on the IO dispatcher. A missing session
 * or a failed challenge request is reported through [problem]; a
 * cancelled OS dialog simply returns to the idle screen.
 */
internal suspend fun runAddPasskey(
    currentSessionToken: suspend () -> String?,
    isWorking: MutableState<Boolean>,
    problem: MutableState<String?>,
    client: AccountClient,
    deviceLabel: String,
    passkeys: MutableState<List<AccountPasskey>>,
) {
    isWorking.value = true
    // Clearing first keeps an earlier failure from showing during or after this attempt.
    problem.value = null

    val token = currentSessionToken()
    if (token == null) {
        // With no session the server is never asked for a challenge.
        problem.value = NO_SESSION
        isWorking.value = false
        return
    }

    val asked = withContext(Dispatchers.IO) { requestPasskeyCall(client, token) }
    if (asked !is PasskeyRequestOutcome.Ready) {
        // The Ready branch can't run here. It is listed so the when covers every outcome.
        when (asked) {
            PasskeyRequestOutcome.NeedsSignIn -> problem.value = NO_SESSION
            PasskeyRequestOutcome.Offline -> problem.value = OFFLINE
            PasskeyRequestOutcome.ServerUnavailable -> problem.value = UNAVAILABLE
            is PasskeyRequestOutcome.Ready -> Unit
        }
        isWorking.value = false
        return
    }

    val answer = DesktopPasskeys.create(asked.request)
    // Null means the OS dialog was cancelled, so problem stays cleared and nothing is sent.
    if (answer == null) {
        isWorking.value = false
        return
    }

    val outcome = withContext(Dispatchers.IO) {
        addPasskeyCall(client, token, asked, answer, deviceLabel)
    }
    showOutcome(passkeys, problem, outcome)
    isWorking.value = false
}
