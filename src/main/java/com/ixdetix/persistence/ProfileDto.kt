/*
 * Serializable profile record holding age, sex, smoking history and extra habits.
 */
package com.ixdetix.persistence

import kotlinx.serialization.Serializable

/**
 * Stored data lacking extras or tracksCigarettes decodes to an empty list and true.
 */
@Serializable
data class ProfileDto(
    val currentAge: Int,
    val sex: String,
    val yearsSmoking: Double,
    val baselineCigarettesPerDay: Double,
    val extras: List<ExtraHabitDto> = emptyList(),
    val tracksCigarettes: Boolean = true,
)
