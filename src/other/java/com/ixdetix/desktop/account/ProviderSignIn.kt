/*
 * Gets an ID token from the provider, then sends it off the main thread with the device
 * fingerprint and label. The outcome is mapped onto the shared step and problem states. On
 * success, onSignedIn runs before step becomes Done; every failure returns to Step.Email with a
 * message.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.SignInProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Sign in with a third-party [provider]: get a token via [DesktopProviderSignIn], then hand
 * it to [AccountClient.signInWithProvider] to sign the device in.
 */
internal suspend fun providerSignIn(
    provider: SignInProvider,
    onSignedIn: (String, AccountSignInOutcome.SignedIn) -> Unit,
    step: MutableState<Step>,
    client: AccountClient,
    deviceFingerprint: () -> String,
    deviceLabel: String,
    problem: MutableState<String>,
    providerJob: MutableState<Job?>,
) {
    val idToken = DesktopProviderSignIn.token(provider)
    if (idToken == null) {
        step.value = Step.Email // no token — back to the form, no error shown.
        providerJob.value = null
        return
    }
    val outcome = withContext(Dispatchers.IO) {
        // deviceFingerprint() is evaluated here, inside the IO context, once per attempt.
        client.signInWithProvider(provider, idToken, deviceFingerprint(), deviceLabel)
    }
    when (outcome) {
        is AccountSignInOutcome.SignedIn -> {
            // orEmpty turns a null email into an empty string, so the callback never gets null.
            onSignedIn(outcome.email.orEmpty(), outcome)
            step.value = Step.Done
        }
        is AccountSignInOutcome.Refused -> { problem.value = outcome.message; step.value = Step.Email }
        AccountSignInOutcome.Offline -> { problem.value = OFFLINE; step.value = Step.Email }
        AccountSignInOutcome.ServerUnavailable -> { problem.value = UNAVAILABLE; step.value = Step.Email }
    }
    // Runs after every outcome branch, so a completed exchange clears the running-job handle.
    providerJob.value = null
}
