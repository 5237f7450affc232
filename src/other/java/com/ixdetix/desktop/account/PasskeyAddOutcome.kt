package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskeysOutcome
import com.ixdetix.license.PasskeyRequestOutcome
import com.ixdetix.license.addPasskey

/** Submits a created passkey for a `Ready` request. */
internal suspend fun addPasskeyOutcome(
    client: AccountClient,
    token: String,
    asked: PasskeyRequestOutcome,
    answer: String,
    deviceLabel: String,
): AccountPasskeysOutcome =
    addPasskey(client, token, (asked as PasskeyRequestOutcome.Ready).request, answer, deviceLabel)
