/*
 * Runs the passkey ceremony, exchanges the assertion for a sign-in on the IO dispatcher, then
 * reports the result through shared Compose state: step selects the screen, problem carries the
 * error text, and providerJob is cleared when done.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * "Sign in with a passkey": run the passkey ceremony via [DesktopPasskeys], then sign the
 * device in with the resulting answer. Cancelling returns to the email form.
 */
internal suspend fun passkeySignIn(
    onSignedIn: (String, AccountSignInOutcome.SignedIn) -> Unit,
    step: MutableState<Step>,
    providerJob: MutableState<Job?>,
    client: AccountClient,
    deviceFingerprint: () -> String,
    deviceLabel: String,
    problem: MutableState<String>,
) {
    // A null assertion counts as cancellation, so problem is left unset and the job handle is
    // cleared before the early return.
    val assertion = DesktopPasskeys.signIn()
    if (assertion == null) {
        step.value = Step.Email
        providerJob.value = null
        return
    }
    // The passkey outcome maps onto the same SignedIn / Refused / Offline / ServerUnavailable
    // cases as the provider and email-code flows.
    val outcome = withContext(Dispatchers.IO) {
        passkeyOutcome(client, assertion, deviceFingerprint, deviceLabel)
    }
    when (outcome) {
        is AccountSignInOutcome.SignedIn -> {
            // A null email becomes an empty string, so onSignedIn never receives null.
            onSignedIn(outcome.email.orEmpty(), outcome)
            step.value = Step.Done
        }
        is AccountSignInOutcome.Refused -> { problem.value = outcome.message; step.value = Step.Email }
        AccountSignInOutcome.Offline -> { problem.value = OFFLINE; step.value = Step.Email }
        AccountSignInOutcome.ServerUnavailable -> { problem.value = UNAVAILABLE; step.value = Step.Email }
    }
    // Reached after every outcome branch, so a finished attempt leaves no job recorded.
    providerJob.value = null
}
