/*
 * Reloads the passkey list by handing the session-token supplier, busy flag, problem slot, client
 * and list state unchanged to loadPasskeys, the same call the initial load makes.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey

/** Reloads the passkey list. */
internal suspend fun passkeysScreenReload(
    currentSessionToken: suspend () -> String?,
    isWorking: MutableState<Boolean>,
    problem: MutableState<String?>,
    client: AccountClient,
    passkeys: MutableState<List<AccountPasskey>>,
) {
    loadPasskeys(currentSessionToken, isWorking, problem, client, passkeys)
}
