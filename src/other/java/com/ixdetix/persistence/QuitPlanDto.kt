package com.ixdetix.persistence

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
internal data class QuitPlanDto(
    val startCigarettesPerDay: Double,
    val startDay: String,
    val weeks: Int,
)
