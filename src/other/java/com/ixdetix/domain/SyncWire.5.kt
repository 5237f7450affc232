/*
 * Holds the serializable records used for syncing. Extra stores an ExtraHabit with its habit as a
 * raw string and turns it back into a domain value through domain(). Entry carries one entry's
 * counts, flags and time lists.
 */
package com.ixdetix.domain

import kotlinx.serialization.Serializable

object SyncWire {
    @Serializable
    data class Extra(
        val habit: String = "",
        val baselinePerDay: Double = 0.0,
        val pricePerPack: Double? = null,
        val unitsPerPack: Double? = null,
    ) {
        /**
         * Writes the habit as its raw value, which domain() parses back, so an extra round-trips
         * unchanged.
         */
        constructor(extra: ExtraHabit) : this(
            extra.habit.rawValue,
            extra.baselinePerDay,
            extra.pricePerPack,
            extra.unitsPerPack
        )

        // Cigarettes are not an extra habit, so they map to no domain value.
        fun domain(): ExtraHabit? {
            // An unrecognized raw value parses to null, so a bad row is dropped instead of failing
            // the whole decode.
            val h = Habit.fromRawValue(habit)
            if (h == null || h == Habit.CIGARETTES) return null
            return ExtraHabit(h, baselinePerDay, pricePerPack, unitsPerPack)
        }
    }

    /**
     * Synced shape of one entry. Every field has a default, so rows that
     * lack any of them still decode.
     */
    @Serializable
    class Entry(
        val cigarettesSmoked: Double = 0.0,
        val isLogged: Boolean = false,
        val isCheckedIn: Boolean? = null,
        val loggedAt: Long? = null,
        val pouches: Double? = null,
        val vapes: Double? = null,
        val replacements: Map<String, Double>? = null,
        val cravings: Int? = null,
        val triggers: Map<String, Int>? = null,
        val cigaretteTimes: List<TimedCigarette>? = null,
        val pouchTimes: List<TimedCigarette>? = null,
        val vapeTimes: List<TimedCigarette>? = null,
        val cravingTimes: List<Long>? = null,
    )
}
