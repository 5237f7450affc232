package com.ixdetix.license

import java.time.Instant

/** Instantané du dernier état d'abonnement connu. */
data class CachedEntitlementSnapshot(
    val status: String,
    val hasAccess: Boolean,
    val plan: String?,
    val currentPeriodEnd: Instant?,
    val fetchedAt: Instant,
    val everSubscribed: Boolean = false
)
