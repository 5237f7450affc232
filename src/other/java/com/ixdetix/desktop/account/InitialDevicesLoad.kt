/*
 * Starts the first device-list load by passing the token supplier, client and shared Compose state
 * holders straight to loadDevices.
 */
package com.ixdetix.desktop.account

import androidx.compose.runtime.MutableState
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountDevice

internal suspend fun initialDevicesLoad(
    currentSessionToken: suspend () -> String?,
    isLoading: MutableState<Boolean>,
    problem: MutableState<String?>,
    notice: MutableState<String>,
    client: AccountClient,
    devices: MutableState<List<AccountDevice>>,
    limit: MutableState<Int?>,
) {
    // Arguments go positionally, so their order must match the parameter order of loadDevices.
    loadDevices(currentSessionToken, isLoading, problem, notice, client, devices, limit)
}
