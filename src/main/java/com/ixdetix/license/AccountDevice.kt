package com.ixdetix.license

import kotlinx.serialization.Serializable

/**
 * One device on the account: a stable [id], an optional human [label], when it was last seen,
 * and whether it is this device.
 */
@Serializable
data class AccountDevice(
    val id: String,
    val label: String? = null,
    val lastSeenAt: String,
    val isCurrent: Boolean = false,
)
