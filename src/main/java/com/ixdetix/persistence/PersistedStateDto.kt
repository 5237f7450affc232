/*
 * Holds the saved state as one serializable object; every field has a default, so input missing
 * any key still decodes.
 */
package com.ixdetix.persistence

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so an absent value stays distinct from an empty one.
 */
@Serializable
data class PersistedStateDto(
    val profile: ProfileDto? = null,
    val ledger: Map<String, DailyLogDto> = emptyMap(),
    val settings: SettingsDto = SettingsDto(),
    val trackingStartDay: String? = null,
    val quitPlan: QuitPlanDto? = null,
    val reasonCaption: String? = null,
    val profileName: String? = null,
    val profileNameUpdatedAt: Long? = null,
)
