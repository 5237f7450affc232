package com.ixdetix.persistence

import kotlinx.serialization.Serializable

/**
 * Only days (a plan of a day count) has a default, so decoding fails if any other key is missing.
 */
@Serializable
data class QuitPlanDto(
    val startCigarettesPerDay: Double,
    val startDay: String,
    val weeks: Int,
    val days: Int? = null,
)
