package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountSignInOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Signs in with the entered code on the IO dispatcher. On success the outcome
 * goes to [onSignedIn] and the step lands on Done; otherwise the problem
 * message is shown and the step returns to [current]. A refusal also clears
 * the entered code.
 */
internal suspend fun accountSectionSignIn(
    onSignedIn: (String, AccountSignInOutcome.SignedIn) -> Unit,
    address: String,
    current: Step,
    client: AccountClient,
    deviceFingerprint: () -> String,
    deviceLabel: String,
    code: MutableState<String>,
    step: MutableState<Step>,
    problem: MutableState<String>,
) {
    // The sign-in call, the code read and the fingerprint call all run on the IO dispatcher.
    val outcome = withContext(Dispatchers.IO) {
        client.signIn(
            address,
            code.value,
            deviceFingerprint(),
            deviceLabel,
        )
    }
    when (outcome) {
        is AccountSignInOutcome.SignedIn -> {
            // The caller gets the outcome before the step turns Done.
            onSignedIn(address, outcome)
            step.value = Step.Done
        }
        is AccountSignInOutcome.Refused -> {
            problem.value = outcome.message
            // Only a refusal clears the code; offline and unavailable keep it so the same code can
            // be sent again.
            code.value = ""
            step.value = current
        }
        AccountSignInOutcome.Offline -> {
            problem.value = OFFLINE
            step.value = current
        }
        AccountSignInOutcome.ServerUnavailable -> {
            problem.value = UNAVAILABLE
            step.value = current
        }
    }
}
