/*
 * Immutable snapshot of app state as one value, where every field has a default, so
 * PersistedState() yields a starting state with nulls, an empty ledger and default settings.
 */
package com.ixdetix.persistence

import com.ixdetix.domain.DayKey
import com.ixdetix.domain.QuitPlan
import com.ixdetix.domain.SmokerProfile
import com.ixdetix.domain.SmokingLedger
import com.ixdetix.domain.UserSettings
import java.time.Instant

/**
 * As a data class, copy() can change single fields while keeping the rest unchanged.
 */
data class PersistedState(
    val profile: SmokerProfile? = null,
    val ledger: SmokingLedger = SmokingLedger(),
    val settings: UserSettings = UserSettings.invoke(),
    val trackingStartDay: DayKey? = null,
    val quitPlan: QuitPlan? = null,
    val reasonCaption: String? = null,
    val profileName: String? = null,
    val profileNameUpdatedAt: Instant? = null,
)
