package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey
import com.ixdetix.license.AccountPasskeysOutcome
import com.ixdetix.license.removePasskey

// -- Removing a passkey outcome -------------------------------------------

/**
 * Removes [passkey] from the account behind [sessionToken] and returns the outcome.
 */
suspend fun removePasskeyOutcome(client: AccountClient, sessionToken: String, passkey: AccountPasskey): AccountPasskeysOutcome =
    client.removePasskey(sessionToken, passkey.id)
