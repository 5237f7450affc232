/*
 * Holds one day's craving tally as an immutable value. The private constructor and copy force
 * callers through invoke, which normalizes input, while adding builds on a day and merged combines
 * two copies.
 */
package com.ixdetix.domain

import java.time.Instant

/**
 * One day's craving log: how many cravings were beaten, how often each trigger
 * was recorded, and when cravings were logged.
 */
@ConsistentCopyVisibility
data class CravingDay private constructor(
    val beaten: Int,
    val triggers: Map<CravingTrigger, Int>,
    /** When each craving was logged, oldest first. */
    val times: List<Instant>,
) {
    /**
     * Logged times alone cannot make a day non-empty here, since invoke raises beaten to at least
     * the number of times.
     */
    val isEmpty: Boolean
        get() = beaten == 0 && triggers.isEmpty()

    /** One more beaten craving, counting [trigger] and recording [at] when they are given. */
    fun adding(trigger: CravingTrigger?, at: Instant? = null): CravingDay {
        val withTrigger = triggers.toMutableMap()
        // A null trigger still counts as a beaten craving, just not toward any trigger.
        if (trigger != null) withTrigger[trigger] = (withTrigger[trigger] ?: 0) + 1
        return invoke(
            beaten = beaten + 1,
            triggers = withTrigger,
            times = if (at != null) times + at else times,
        )
    }

    companion object {
        /** Drops empty trigger counts, sorts the times, and keeps beaten at least as high as what was recorded. */
        operator fun invoke(
            beaten: Int = 0,
            triggers: Map<CravingTrigger, Int> = emptyMap(),
            times: List<Instant> = emptyList(),
        ): CravingDay {
            val kept = triggers.filterValues { it > 0 }
            val sorted = times.sorted()
            // Beaten 1 with triggers summing to 3 and two times gives 3, and a negative beaten
            // floors at 0.
            val total = maxOf(0, beaten, kept.values.sum(), sorted.size)
            return CravingDay(total, kept, sorted)
        }

        /** Combines two copies of a day: the higher beaten count and per-trigger count win, and the longer timestamp list wins. */
        fun merged(a: CravingDay, b: CravingDay): CravingDay {
            val triggers = a.triggers.toMutableMap()
            // For each key the larger count wins, so {X:2} and {X:1, Y:4} give {X:2, Y:4}.
            for ((k, v) in b.triggers) triggers[k] = maxOf(triggers[k] ?: 0, v)
            return invoke(
                maxOf(a.beaten, b.beaten),
                triggers,
                longerTimes(a.times, b.times),
            )
        }

        private fun longerTimes(a: List<Instant>, b: List<Instant>): List<Instant> {
            if (a.size != b.size) return if (a.size > b.size) a else b
            for ((x, y) in a.zip(b)) {
                // Equal-length lists pick the one with the earlier first differing time, so [t1,
                // t3] beats [t1, t4]. Identical lists keep a.
                if (x != y) return if (x < y) a else b
            }
            return a
        }
    }
}
