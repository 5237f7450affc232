/*
 * Requests a sign-in code for the address on the IO dispatcher, then updates the shared sign-in
 * states: success stores the address and moves to the code step, while offline or server failures
 * set a problem message and return to the email step.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.Stats
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountCodeOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestEmailCode(
    address: String,
    client: AccountClient,
    email: MutableState<String>,
    step: MutableState<Step>,
    problem: MutableState<String?>,
) {
    // Tracked before the request, so failed attempts are counted too.
    Stats.track("sign_in_started")
    when (withContext(Dispatchers.IO) { client.requestCode(address) }) {
        AccountCodeOutcome.Sent -> {
            // Only a sent code overwrites the stored email.
            email.value = address
            step.value = Step.Code(address)
        }
        AccountCodeOutcome.Offline -> {
            problem.value = OFFLINE
            step.value = Step.Email
        }
        AccountCodeOutcome.ServerUnavailable -> {
            problem.value = UNAVAILABLE
            step.value = Step.Email
        }
    }
}
