package com.ixdetix.domain

/** Pure, state-less detection of personal streak / reclaimed-life milestones. */
object MilestoneEvaluator {
    private data class Threshold(val days: Int, val kind: MilestoneKind)

    private val smokeFreeDayThresholds = listOf(
        Threshold(1, MilestoneKind.FIRST_SMOKE_FREE_DAY),
        Threshold(7, MilestoneKind.FIRST_WEEK_SMOKE_FREE),
        Threshold(30, MilestoneKind.FIRST_MONTH_SMOKE_FREE),
        Threshold(365, MilestoneKind.ONE_YEAR_SMOKE_FREE),
    )

    /**
     * Milestones crossed when the smoke-free streak moves from
     * [previousSmokeFreeDays] to [currentSmokeFreeDays] and the recovered
     * forecast moves from [previousRecoveredYears] to [currentRecoveredYears].
     */
    fun newlyReached(
        previousSmokeFreeDays: Int,
        currentSmokeFreeDays: Int,
        previousRecoveredYears: Double,
        currentRecoveredYears: Double,
    ): List<Milestone> {
        /**
         * Results are ordered with streak milestones first, then reclaimed days, then reclaimed
         * weeks.
         */
        val result = mutableListOf<Milestone>()

        for (threshold in smokeFreeDayThresholds) {
            // This fires only when the streak crosses a threshold in this step. A jump from 0 to
            // 30 yields the day, week and month milestones together.
            if (previousSmokeFreeDays < threshold.days &&
                currentSmokeFreeDays >= threshold.days
            ) {
                result += Milestone(threshold.kind, count = 1)
            }
        }

        /**
         * Days come from the recovered forecast, not the streak: 0.01 years is 3.6525 days, so 3
         * whole days.
         */
        val previousDays = wholeDays(previousRecoveredYears)
        val currentDays = wholeDays(currentRecoveredYears)
        if (currentDays > previousDays) {
            // Each newly whole day adds one milestone, so going from 2 to 5 days adds days 3, 4
            // and 5. A shrinking forecast adds none.
            for (day in (previousDays + 1)..currentDays) {
                result += Milestone(MilestoneKind.DAY_OF_LIFE_RECLAIMED, day)
            }
        }

        /**
         * Weeks derive from whole days, so 13 to 14 days adds week 2.
         */
        val previousWeeks = previousDays / 7
        val currentWeeks = currentDays / 7
        if (currentWeeks > previousWeeks) {
            for (week in (previousWeeks + 1)..currentWeeks) {
                result += Milestone(MilestoneKind.WEEK_OF_LIFE_RECLAIMED, week)
            }
        }

        return result
    }

    // Whole days in a number of years, using 365.25 days per year.
    private fun wholeDays(years: Double): Int =
        if (years.isFinite() && years > 0) (years * SmokingModel.daysPerYear).toInt() else 0

    /** The highest-ranked milestone, ties broken by the larger count; null when empty. */
    fun mostNotable(milestones: List<Milestone>): Milestone? =
        milestones.maxWithOrNull(
            compareBy<Milestone>({ rank(it.kind) }, { it.count })
        )

    /**
     * Streak kinds outrank reclaimed-life kinds.
     */
    private fun rank(kind: MilestoneKind): Int = when (kind) {
        MilestoneKind.ONE_YEAR_SMOKE_FREE -> 5
        MilestoneKind.FIRST_MONTH_SMOKE_FREE -> 4
        MilestoneKind.FIRST_WEEK_SMOKE_FREE -> 3
        MilestoneKind.FIRST_SMOKE_FREE_DAY -> 2
        MilestoneKind.WEEK_OF_LIFE_RECLAIMED -> 1
        MilestoneKind.DAY_OF_LIFE_RECLAIMED -> 0
    }
}
