package com.ixdetix.persistence

import kotlinx.serialization.Serializable

/**
 * Serializable representation of a single day's log.
 */
@Serializable
data class DailyLogDto(
    val cigarettesSmoked: Double,
    val isLogged: Boolean,
    val isCheckedIn: Boolean? = null,
    val loggedAtEpochMillis: Long? = null,
    val pouches: Double? = null,
    val vapes: Double? = null,
    val replacements: Map<String, Double>? = null,
    val cravings: Int? = null,
    val triggers: Map<String, Int>? = null,
    val cigaretteTimes: List<CigaretteEntryDto>? = null,
    val pouchTimes: List<CigaretteEntryDto>? = null,
    val vapeTimes: List<CigaretteEntryDto>? = null,
    val cravingTimes: List<Long>? = null,
)
