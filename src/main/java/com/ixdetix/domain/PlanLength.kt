package com.ixdetix.domain

/** How long the user's quit runway is, on whatever terms they prefer. */
data class PlanLength(val count: Int, val unit: Unit) {

    enum class Unit(val range: IntRange) {
        DAYS(QuitPlanPolicy.MINIMUM_DAYS..QuitPlanPolicy.MAXIMUM_DAYS),
        WEEKS(QuitPlanPolicy.MINIMUM_WEEKS..QuitPlanPolicy.MAXIMUM_WEEKS),
        /**
         * Months are bounded here to 1..6, but days() still clamps the result to 14–182.
         */
        MONTHS(1..6),
    }

    /** The quit-by date this length implies from `start`. */
    fun quitByDay(start: DayKey): DayKey = when (unit) {
        Unit.DAYS -> DayKeyService.addingDays(count, start)
        Unit.WEEKS -> DayKeyService.addingDays(count * 7, start)
        // Months are calendar months, so the day span depends on the start date.
        Unit.MONTHS -> DayKeyService.addingMonths(count, start)
    }

    /** Plan-day span from `start` to the quit-by date, clamped to the planner's 14–182 range. */
    fun days(start: DayKey): Int =
        QuitPlanPolicy.clampDays(DayKeyService.daysBetween(start, quitByDay(start)))

    companion object {
        val DEFAULT = PlanLength(QuitPlanPolicy.DEFAULT_WEEKS, Unit.WEEKS)

        // Clamps count into the unit's range: of(30, WEEKS) gives 26 weeks. The primary
        // constructor does no clamping.
        fun of(count: Int, unit: Unit): PlanLength = PlanLength(count.coerceIn(unit.range), unit)

        /** Plan-day span of `start..quitBy`, clamped to the planner's 14–182 range. */
        fun days(start: DayKey, quitBy: DayKey): Int =
            QuitPlanPolicy.clampDays(DayKeyService.daysBetween(start, quitBy))
    }
}
