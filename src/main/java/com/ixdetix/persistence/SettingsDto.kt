/*
 * Holds user settings in serializable form, and every field has a default, so input that lacks any
 * of these keys still decodes.
 */
package com.ixdetix.persistence

import com.ixdetix.domain.UserSettings
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, while the rest take their defaults from UserSettings.
 */
@Serializable
data class SettingsDto(
    val dailyReminderTime: String = UserSettings.defaultDailyReminderTime,
    val deadlineLocalTime: String = UserSettings.defaultDeadlineLocalTime,
    val pricePerPack: Double? = null,
    val cigarettesPerPack: Double = UserSettings.defaultCigarettesPerPack,
    val lifeTableRegion: String? = null,
    val currencyCode: String? = null,
    val dayStartMode: String? = null,
)
