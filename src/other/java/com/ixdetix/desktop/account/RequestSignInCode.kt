/*
 * Asks the server to send a one-time code; on success it stores the address and moves to code
 * entry.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.Stats
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountCodeOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Request a one-time sign-in code for [address] and move to [Step.Code] or surface the problem. */
internal suspend fun requestSignInCode(
    address: String,
    client: AccountClient,
    email: MutableState<String>,
    step: MutableState<Step>,
    problem: MutableState<String>,
) {
    // Tracked before the request, so the event is recorded even when no code is sent.
    Stats.track("sign_in_started")
    when (withContext(Dispatchers.IO) { client.requestCode(address) }) {
        AccountCodeOutcome.Sent -> {
            email.value = address
            // email is written only on Sent, so a failed request keeps the previously stored
            // address.
            step.value = Step.Code(address)
        }
        AccountCodeOutcome.Offline -> { problem.value = OFFLINE; step.value = Step.Email }
        AccountCodeOutcome.ServerUnavailable -> { problem.value = UNAVAILABLE; step.value = Step.Email }
    }
}
