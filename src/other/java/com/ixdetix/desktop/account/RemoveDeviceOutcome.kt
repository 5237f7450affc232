/*
 * Removes one account device through the client by sending the session token and the device's id,
 * returning the client's outcome unchanged.
 */
package com.ixdetix.desktop.account

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountDevice
import com.ixdetix.license.AccountDeviceRemovalOutcome

internal suspend fun removeDeviceOutcome(
    client: AccountClient,
    token: String,
    device: AccountDevice,
): AccountDeviceRemovalOutcome =
    client.removeDevice(token = token, deviceId = device.id)
