package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountDevice
import com.ixdetix.license.AccountDeviceRemovalOutcome

/** Removes [device] from the account signed in with [token]. */
internal suspend fun deviceRemovalOutcome(
    client: AccountClient,
    token: String,
    device: AccountDevice,
): AccountDeviceRemovalOutcome = client.removeDevice(token, device.id)
