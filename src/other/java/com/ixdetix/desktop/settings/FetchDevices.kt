/*
 * Forwards a possibly null session token to AccountClient.devices and returns its outcome
 * unchanged.
 */
package com.ixdetix.desktop.settings

import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountDevicesOutcome

suspend fun fetchDevices(accountClient: AccountClient, token: String?): AccountDevicesOutcome =
    accountClient.devices(token)
