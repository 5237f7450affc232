/*
 * Serializable record of one account passkey; label and lastUsedAt default to null when absent.
 */
package com.ixdetix.license

import kotlinx.serialization.Serializable

@Serializable
data class AccountPasskey(
    val id: String,
    val label: String? = null,
    val createdAt: String,
    val lastUsedAt: String? = null,
)
