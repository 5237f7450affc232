package com.ixdetix.domain

/** Which nicotine habit a user has. */
enum class Habit {
    CIGARETTES, POUCHES, VAPES;

    /** Lowercase raw value of the habit. */
    val rawValue: String get() = name.lowercase()

    /**
     * Total units in one pack/can: cigarettes and pouches count 20 per pack/can,
     * vapes count 1 per unit.
     */
    val defaultUnitsPerPack: Double get() =
        when (this) {
            CIGARETTES, POUCHES -> 20.0
            VAPES -> 1.0
        }

    companion object {
        /**
         * CIGARETTES is left out of this list.
         */
        val extras: List<Habit> = listOf(POUCHES, VAPES)

        /**
         * The match is exact against the lowercase name, so "Vapes" or an unknown string returns
         * null.
         */
        fun fromRawValue(value: String): Habit? = entries.firstOrNull { it.rawValue == value }
    }
}
