/*
 * Converts a duration in years into one display band: whole hours below one day, whole days below
 * two months, whole months below one year, and otherwise whole years plus leftover months. Each
 * count is truncated toward zero.
 */
package com.ixdetix.domain

sealed class DurationComponents {
    data class Hours(val hours: Int) : DurationComponents()
    data class Days(val days: Int) : DurationComponents()
    data class Months(val months: Int) : DurationComponents()
    data class YearsAndMonths(val years: Int, val months: Int) : DurationComponents()

    companion object {
        // Thresholds expressed in years (1 year = start of YearsAndMonths band).
        val hoursUpperBoundYears = 1.0 / SmokingModel.daysPerYear               // one day
        val daysUpperBoundYears  = 0.5 / 3.0                  // two months
        const val yearsLowerBoundYears = 1.0

        fun components(years: Double): DurationComponents {
            // NaN, infinite, zero and negative inputs all become Hours(0), so the bands below only
            // see positive finite values.
            if (years.isNaN() || years.isInfinite() || years <= 0.0) {
                return Hours(0)
            }
            return when {
                years < hoursUpperBoundYears -> Hours((years * SmokingModel.daysPerYear * 24).toInt())
                years < daysUpperBoundYears  -> Days((years * SmokingModel.daysPerYear).toInt())
                years < yearsLowerBoundYears -> Months((years * 12).toInt())
                else -> {
                    // For 2.5 years, whole is 2 and frac is 0.5, giving YearsAndMonths(2, 6).
                    val whole = years.toInt()
                    val frac = years - whole
                    YearsAndMonths(whole, (frac * 12).toInt())
                }
            }
        }
    }
}
