package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.PasskeyRequestOutcome
import com.ixdetix.license.addPasskeyRequest

/** Asks the account server for a passkey challenge through the shared [addPasskeyRequest]. */
internal suspend fun requestPasskeyCall(client: AccountClient, token: String): PasskeyRequestOutcome =
    addPasskeyRequest(client, token)
