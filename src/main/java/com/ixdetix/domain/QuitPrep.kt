package com.ixdetix.domain

/**
 * The seven days before a quit plan's end day.
 */
object QuitPrep {
    const val LENGTH: Int = 7

    /** Which prep day is today: Day N of 7, or null outside the window. */
    fun day(plan: QuitPlan, day: DayKey): Int? {
        val daysUntilQuit = DayKeyService.daysBetween(day, plan.endDay)
        // Counts up to the end day: six days before it is Day 1, and the end day itself is Day 7.
        return if (daysUntilQuit in 0 until LENGTH) LENGTH - daysUntilQuit else null
    }
}
