/*
 * Carries an account's device list and its limit through serialization.
 */
package com.ixdetix.license

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as an empty list and a limit of 10.
 */
@Serializable
internal data class DevicesDto(val devices: List<AccountDevice> = emptyList(), val limit: Int = 10)
