/*
 * Holds a fixed roadmap of health milestones and answers queries against it from a count of total
 * smoke-free days. The list order matters: reached keeps that order, and next returns the first
 * entry still above the count. reachedDate instead takes the ascending list of smoke-free days and
 * picks the day on which the required count was met.
 */
package com.ixdetix.domain

import kotlin.math.max

object HealthMilestones {
    /**
     * Entries are ordered by non-decreasing smokeFreeDaysRequired, so next yields the nearest
     * unreached milestone. The first three entries all require 1 day, so a single smoke-free day
     * reaches all three together.
     */
    val all: List<HealthMilestone> =
        listOf(
            HealthMilestone("20-minutes", 1, "20 minutes", "Heart rate and blood pressure drop."),
            HealthMilestone("12-hours", 1, "12 hours", "Carbon monoxide in the blood returns to normal."),
            HealthMilestone("24-hours", 1, "24 hours", "The risk of a heart attack begins to fall."),
            HealthMilestone(
                "48-hours",
                2,
                "48 hours",
                "Nerve endings start to regrow, and smell and taste sharpen.",
            ),
            HealthMilestone("2-weeks", 14, "2 weeks", "Circulation improves and lung function increases."),
            HealthMilestone(
                "1-month",
                30,
                "1 month",
                "Coughing and breathlessness ease as the cilia in the lungs recover.",
            ),
            HealthMilestone("1-year", 365, "1 year", "Excess coronary heart disease risk is about half that of a smoker."),
            HealthMilestone("2-years", 730, "2 years", "Stroke risk can fall toward that of a non-smoker."),
            HealthMilestone(
                "5-years",
                1825,
                "5 years",
                "Cancer risk of the mouth, throat, esophagus and bladder is roughly halved.",
            ),
            HealthMilestone(
                "10-years",
                3650,
                "10 years",
                "The lung cancer death rate is about half that of a continuing smoker.",
            ),
            HealthMilestone(
                "15-years",
                5475,
                "15 years",
                "Coronary heart disease risk is close to that of a non-smoker.",
            ),
        )

    /** Milestones the user has reached given their total smoke-free days. */
    fun reached(totalSmokeFreeDays: Int): List<HealthMilestone> = all.filter { totalSmokeFreeDays >= it.smokeFreeDaysRequired }

    /** The next milestone not yet reached, or null if every one is. */
    fun next(totalSmokeFreeDays: Int): HealthMilestone? = all.firstOrNull { totalSmokeFreeDays < it.smokeFreeDaysRequired }

    /** Smoke-free days still needed to reach [milestone]; 0 once reached. */
    fun daysRemaining(
        milestone: HealthMilestone,
        totalSmokeFreeDays: Int,
    ): Int = max(0, milestone.smokeFreeDaysRequired - totalSmokeFreeDays)

    /**
     * The day the milestone was reached given the ascending list of smoke-free
     * days, or null if it is still ahead.
     */
    fun reachedDate(
        milestone: HealthMilestone,
        smokeFreeDaysAscending: List<DayKey>,
    ): DayKey? {
        // The milestone is reached on the count-th smoke-free day, which is index count - 1 of the
        // ascending list; every entry in all requires at least 1, so the index is never negative.
        val count = milestone.smokeFreeDaysRequired
        // Example: 14 required with 20 days listed gives the element at index 13; with only 10
        // days listed the result is null.
        return if (count <= smokeFreeDaysAscending.size) smokeFreeDaysAscending[count - 1] else null
    }
}
