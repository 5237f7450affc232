/*
 * Loads the passkey list by handing the session-token supplier, busy flag, problem slot, client
 * and list state unchanged to loadPasskeys.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey

/** Loads the passkey list. */
internal suspend fun passkeysScreenLoad(
    currentSessionToken: suspend () -> String?,
    isWorking: MutableState<Boolean>,
    problem: MutableState<String?>,
    client: AccountClient,
    passkeys: MutableState<List<AccountPasskey>>,
) {
    loadPasskeys(currentSessionToken, isWorking, problem, client, passkeys)
}
