/*
 * Lists the quit-plan lengths offered during setup and turns a choice into a day count and weekly
 * cigarette targets from QuitPlanPolicy.
 */
package com.ixdetix.domain

enum class SetupPlanChoice(
    val weeks: Int?,
) {
    FOUR_WEEKS(4),
    SIX_WEEKS(6),
    CUSTOM(null),
    QUIT_TODAY(null),
    ;

    /** Length of the plan in days, or null when quitting today. */
    fun totalDays(customDays: Int): Int? =
        when (this) {
            // Only CUSTOM reads customDays, passed through clampDays, so the default of 0 is
            // ignored by the other choices.
            CUSTOM -> QuitPlanPolicy.clampDays(customDays)
            QUIT_TODAY -> null
            else -> weeks?.times(7)
        }

    /**
     * `QuitPlanPolicy.targetCigarettes` evaluated once per week across the whole plan, dropped to zero
     * on the quit date. Empty when there are no weekly targets, as when quitting today.
     */
    fun chartTargets(
        startCigarettesPerDay: Double,
        customDays: Int = 0,
    ): List<Double> {
        val weekly = weeklyTargets(startCigarettesPerDay, customDays)
        // The trailing 0.0 adds the quit-date point, so SIX_WEEKS yields seven values.
        return if (weekly.isEmpty()) emptyList() else weekly + 0.0
    }

    /** Target cigarettes per day at the start of each week of the plan. */
    fun weeklyTargets(
        startCigarettesPerDay: Double,
        customDays: Int = 0,
    ): List<Double> {
        val days = totalDays(customDays) ?: return emptyList()
        // Takes the first day of each week. For example, 42 days give day indices 0, 7, …, 35,
        // which is six targets, and a partial final week still gets one.
        return (0 until days step 7).map { dayIndex ->
            QuitPlanPolicy.targetCigarettes(startCigarettesPerDay, days, dayIndex)
        }
    }
}
