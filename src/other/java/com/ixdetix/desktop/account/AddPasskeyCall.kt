package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskeysOutcome
import com.ixdetix.license.PasskeyRequestOutcome
import com.ixdetix.license.addPasskey

/**
 * Sends the signed answer from the OS dialog to the account server,
 * pairing it with the request from the ready challenge and delegating
 * to the shared [addPasskey].
 */
internal suspend fun addPasskeyCall(
    client: AccountClient,
    token: String,
    asked: PasskeyRequestOutcome,
    answer: String,
    deviceLabel: String,
): AccountPasskeysOutcome {
    // asked must be PasskeyRequestOutcome.Ready, or this cast throws ClassCastException.
    // runAddPasskey only calls this after checking for Ready.
    val request = (asked as PasskeyRequestOutcome.Ready).request
    return addPasskey(client, token, request, answer, deviceLabel)
}
