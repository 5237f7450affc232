/*
 * Submits the entered code for the address on the IO dispatcher and routes the outcome into the
 * wizard's step, problem and code states. Every failure restores the step passed in as current.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exchanges the code for a session. On success the account is handed to
 *  [onSignedIn] and the wizard lands on Done; otherwise it returns to [current]
 *  with the problem shown. */
suspend fun submitSignIn(
    onSignedIn: (String, AccountSignInOutcome.SignedIn) -> Unit,
    address: String,
    current: Step,
    client: AccountClient,
    deviceFingerprint: () -> String,
    deviceLabel: String,
    codeState: MutableState<String>,
    stepState: MutableState<Step>,
    problemState: MutableState<String>,
) {
    val outcome =
        withContext(Dispatchers.IO) {
            // The code is read from codeState inside the IO block, and the fingerprint is computed
            // fresh for each attempt.
            client.signIn(address, codeState.value, deviceFingerprint(), deviceLabel)
        }
    when (outcome) {
        is AccountSignInOutcome.SignedIn -> {
            // Hand the account over before moving to Done.
            onSignedIn(address, outcome)
            stepState.value = Step.Done
        }
        is AccountSignInOutcome.Refused -> {
            // A refusal shows the server's message and clears the entered code so a retry starts
            // empty.
            problemState.value = outcome.message; codeState.value = ""; stepState.value = current
        }
        AccountSignInOutcome.Offline -> {
            // Offline and unavailable keep the entered code and show shared messages.
            problemState.value = OFFLINE; stepState.value = current
        }
        AccountSignInOutcome.ServerUnavailable -> {
            problemState.value = UNAVAILABLE; stepState.value = current
        }
    }
}
