package com.ixdetix.domain

/**
 * An optional taper: a full week grid or an exact day count. Everything here is a
 * pure function of the start point and a [DayKey].
 */
data class QuitPlan(
    val startCigarettesPerDay: Double,
    val startDay: DayKey,
    val weeks: Int,
    val customDays: Int? = null,
) {
    /** The explicit day count when set, otherwise whole weeks. */
    val totalDays: Int get() = customDays ?: weeks * 7
    /**
     * With customDays set, this can fall in the middle of a week.
     */
    val endDay: DayKey get() = DayKeyService.addingDays(totalDays, startDay)

    /** Never negative: days before the start count as day 0. */
    fun elapsedDays(day: DayKey): Int = maxOf(0, DayKeyService.daysBetween(startDay, day))
    fun target(day: DayKey): Double =
        QuitPlanPolicy.targetCigarettes(startCigarettesPerDay, totalDays, elapsedDays(day))

    fun isComplete(day: DayKey): Boolean = QuitPlanPolicy.isComplete(totalDays, elapsedDays(day))
    fun daysRemaining(day: DayKey): Int = QuitPlanPolicy.daysRemaining(totalDays, elapsedDays(day))

    companion object {
        // Clamps weeks to 2..26 and raises a negative start count to 0.
        fun create(startCigarettesPerDay: Double, startDay: DayKey, weeks: Int): QuitPlan =
            QuitPlan(maxOf(0.0, startCigarettesPerDay), startDay, QuitPlanPolicy.clampWeeks(weeks))

        fun createForDays(startCigarettesPerDay: Double, startDay: DayKey, days: Int): QuitPlan {
            val clampedDays = QuitPlanPolicy.clampDays(days)
            // Rounds up to whole weeks, so 17 days gives 3, keeping weeks within 2..26.
            val weeks = ((clampedDays + 6) / 7).let(QuitPlanPolicy::clampWeeks)
            // Exact multiples of 7 leave customDays null: 28 days gives weeks=4 and totalDays 28.
            val customDays = if (clampedDays % 7 == 0) null else clampedDays
            return QuitPlan(maxOf(0.0, startCigarettesPerDay), startDay, weeks, customDays)
        }
    }
}
