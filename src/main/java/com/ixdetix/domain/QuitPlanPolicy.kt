package com.ixdetix.domain

/**
 * The quit plan's math: the starting daily count tapers linearly to zero on the
 * final day.
 */
object QuitPlanPolicy {
    const val MINIMUM_WEEKS: Int = 2
    const val MAXIMUM_WEEKS: Int = 26
    const val DEFAULT_WEEKS: Int = 8
    const val MINIMUM_DAYS: Int = 14
    const val MAXIMUM_DAYS: Int = 182

    /** The day's limit, tapering linearly from the start count and rounded up;
     *  zero once the plan is over. */
    fun targetCigarettes(startCigarettesPerDay: Double, totalDays: Int, elapsedDays: Int): Double {
        // A non-positive total or start count returns 0, so nothing is divided by zero.
        if (totalDays <= 0 || startCigarettesPerDay <= 0.0) return 0.0
        if (elapsedDays >= totalDays) return 0.0
        val remainingDays = totalDays - maxOf(0, elapsedDays)
        // With start 10 over 14 days, elapsed 7 gives ceil(5.0)=5, and elapsed 13 still gives 1.
        return kotlin.math.ceil(startCigarettesPerDay * remainingDays.toDouble() / totalDays.toDouble())
    }

    /**
     * A zero-length plan is never complete.
     */
    fun isComplete(totalDays: Int, elapsedDays: Int): Boolean = totalDays > 0 && elapsedDays >= totalDays

    fun daysRemaining(totalDays: Int, elapsedDays: Int): Int = maxOf(0, totalDays - maxOf(0, elapsedDays))

    fun clampWeeks(weeks: Int): Int = weeks.coerceIn(MINIMUM_WEEKS, MAXIMUM_WEEKS)

    fun clampDays(days: Int): Int = days.coerceIn(MINIMUM_DAYS, MAXIMUM_DAYS)
}
