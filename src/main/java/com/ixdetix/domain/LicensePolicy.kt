package com.ixdetix.domain

/**
 * Offline access policy: a cached entitlement snapshot grants access only
 * while it is no older than the grace window.
 */
object LicensePolicy {
    /** Two weeks. */
    const val OFFLINE_GRACE_WINDOW_SECONDS = 14.0 * 24.0 * 60.0 * 60.0

    fun grantsAccess(
        hasAccess: Boolean,
        snapshotAgeSeconds: Double,
        graceWindowSeconds: Double = OFFLINE_GRACE_WINDOW_SECONDS,
    ): Boolean {
        // Non-finite ages deny access. An age exactly equal to the grace window still grants
        // access because the range is inclusive.
        if (!hasAccess || !snapshotAgeSeconds.isFinite()) return false
        // A negative age (a snapshot from the future) is rejected.
        return snapshotAgeSeconds in 0.0..graceWindowSeconds
    }
}
