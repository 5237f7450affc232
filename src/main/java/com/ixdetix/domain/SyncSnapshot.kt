package com.ixdetix.domain

import java.time.Instant

/**
 * Everything one device shares for cross-device sync.
 *
 * [deviceId] identifies the writing device and breaks ties between equal
 * timestamps. [updatedAt] orders snapshots for last-write-wins merging.
 */
data class SyncSnapshot(
    val deviceId: String,
    val updatedAt: Instant,
    val profile: SmokerProfile? = null,
    val ledger: SmokingLedger = SmokingLedger(),
    val settings: UserSettings = UserSettings(),
    val trackingStartDay: DayKey? = null,
    val quitPlan: QuitPlan? = null,
    val hasGraduated: Boolean = false,
    /** Identifies the current photo; null when no photo is set. */
    val photoHash: String? = null,
    /** When the photo was last set; decides which side's photo wins in a merge.
     *  Null when unset or undated. */
    val photoUpdatedAt: Instant? = null,
    /** Optional user-written reason; travels with the photo in a merge. */
    val reasonCaption: String? = null,
    /** Display name chosen by the user. */
    val profileName: String? = null,
    /** When the profile name was last changed; decides which side's name wins
     *  in a merge. */
    val profileNameUpdatedAt: Instant? = null,
)
