/*
 * Models an extra habit whose values are normalized when it is created. The private constructor
 * means every instance goes through the companion invoke, and oneOfEach removes duplicates from a
 * list by habit kind.
 */
package com.ixdetix.domain

import kotlin.math.max

/**
 * An extra habit tracked alongside the main one: its baseline per day, plus an optional pack price and the units a pack holds.
 * Instances are built through the companion `invoke`, which clamps the baseline and price to zero or more and the pack size to
 * at least one.
 */
@ConsistentCopyVisibility
data class ExtraHabit private constructor(
    val habit: Habit,
    val baselinePerDay: Double,
    val pricePerPack: Double?,
    val unitsPerPack: Double
) {
    companion object {
        /**
         * Example: a baseline of -2.0, price -4.0 and pack size 0.5 become 0.0, 0.0 and 1.0. A
         * null price stays null, and a null pack size falls back to the habit's
         * defaultUnitsPerPack, which is also raised to at least 1.
         */
        operator fun invoke(
            habit: Habit,
            baselinePerDay: Double,
            pricePerPack: Double? = null,
            unitsPerPack: Double? = null
        ) = ExtraHabit(
            habit,
            max(0.0, baselinePerDay),
            pricePerPack?.let { max(0.0, it) },
            max(1.0, unitsPerPack ?: habit.defaultUnitsPerPack)
        )

        /** Keeps at most one extra per habit kind, in the order of `Habit.extras`. */
        fun oneOfEach(extras: List<ExtraHabit>): List<ExtraHabit> =
            Habit.extras.mapNotNull { kind -> extras.firstOrNull { it.habit == kind } }
    }
}
