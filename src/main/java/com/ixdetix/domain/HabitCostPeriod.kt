package com.ixdetix.domain

/** The window a quit habit's spend is projected over: month / year / 5 years. */
enum class HabitCostPeriod(
    /** Days in the window (mean Gregorian month, mean Gregorian year). */
    val days: Double,
) {
    /**
     * FIVE_YEARS is 5 × 365.25 and MONTH is 365.25 / 12, so leap days are averaged in.
     */
    MONTH(30.4375), YEAR(365.25), FIVE_YEARS(1826.25);
}
