/*
 * Defines a serializable plan record that converts to and from QuitPlan, plus a shared Json
 * configuration.
 */
package com.ixdetix.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Wire-format types for sync serialization.
 */
object SyncWire {

    /**
     * Unknown keys are skipped when decoding, and default values are still written, so every Plan
     * field appears in output.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    @Serializable
    data class Plan(
        val startCigarettesPerDay: Double = 0.0,
        val startDay: String = "",
        val weeks: Int = 0,
        val days: Int? = null,
    ) {
        /**
         * Keeps startDay as its raw string and customDays under days, which domain() reads back.
         */
        constructor(plan: QuitPlan) : this(
            startCigarettesPerDay = plan.startCigarettesPerDay,
            startDay = plan.startDay.value,
            weeks = plan.weeks,
            days = plan.customDays,
        )

        /** Rebuilds the domain plan; returns null when [startDay] is not a valid day key. */
        fun domain(): QuitPlan? {
            val startDay = DayKey(startDay) ?: return null
            // A non-null days value takes precedence: days = 10 with weeks = 4 passes 10 to
            // createForDays and ignores weeks.
            days?.let { return QuitPlan.createForDays(startCigarettesPerDay, startDay, it) }
            return QuitPlan.create(startCigarettesPerDay, startDay, weeks)
        }
    }

}
