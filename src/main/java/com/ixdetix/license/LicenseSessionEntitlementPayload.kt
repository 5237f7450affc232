package com.ixdetix.license

import java.time.Instant

/** Backend-authored entitlement values accepted as parsed service payloads. */
data class LicenseSessionEntitlementPayload(
    val status: String,
    val hasAccess: Boolean,
    val plan: String?,
    val currentPeriodEnd: Instant?,
    val everSubscribed: Boolean = false,
)
