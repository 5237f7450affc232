package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.PasskeyRequestOutcome
import com.ixdetix.license.addPasskeyRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches an add-passkey request on the IO dispatcher. */
internal suspend fun requestPasskey(client: AccountClient, token: String): PasskeyRequestOutcome =
    withContext(Dispatchers.IO) { addPasskeyRequest(client, token) }
