package com.ixdetix.persistence

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so stored data lacking a key still decodes.
 */
@Serializable
data class SettingsDto(
    val dailyReminderTime: String = "20:00",
    val deadlineLocalTime: String = "00:00",
    val pricePerPack: Double? = null,
    val cigarettesPerPack: Double = 20.0,
    val lifeTableRegion: String? = null,
    val currencyCode: String? = null,
    val dayStartMode: String? = null,
)
