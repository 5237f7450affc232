/*
 * Serializable record of a habit's daily baseline, with optional pack price and pack size.
 */
package com.ixdetix.persistence

import kotlinx.serialization.Serializable

@Serializable
data class ExtraHabitDto(
    val habit: String,
    val baselinePerDay: Double,
    val pricePerPack: Double? = null,
    val unitsPerPack: Double? = null,
)
