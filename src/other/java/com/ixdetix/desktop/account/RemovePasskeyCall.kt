package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey
import com.ixdetix.license.AccountPasskeysOutcome
import com.ixdetix.license.removePasskey

/** Sends the removal request for [passkey] through the shared [removePasskey]. */
internal suspend fun removePasskeyCall(client: AccountClient, token: String, passkey: AccountPasskey): AccountPasskeysOutcome =
    removePasskey(client, token, passkey.id)
