/*
 * Hands the session lookup, the Compose busy, error and list states, and the client to
 * loadPasskeys without any work of its own.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey

/** Reloads the passkey list. Delegates to the shared [loadPasskeys]. */
internal suspend fun reloadPasskeys(
    currentSessionToken: suspend () -> String?,
    isWorking: MutableState<Boolean>,
    problem: MutableState<String?>,
    client: AccountClient,
    passkeys: MutableState<List<AccountPasskey>>,
) {
    // The same MutableState objects are passed through, so loadPasskeys updates the exact state
    // the caller's screen holds.
    loadPasskeys(currentSessionToken, isWorking, problem, client, passkeys)
}
