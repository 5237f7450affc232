package com.ixdetix.domain

/** The minutes arithmetic behind the daily check-in. */
object DailyCheckIn {

    /** Minutes of life smoking would have cost, for [cigarettes] smoked. */
    fun minutesLost(cigarettes: Double, sex: Sex): Double = cigarettes * sex.minutesPerCigarette

    /**
     * Minutes of life kept, for smoking [cigarettes] against a [baselineCigarettesPerDay]
     * baseline.
     */
    fun minutesAvoided(cigarettes: Double, baselineCigarettesPerDay: Double, sex: Sex): Double =
        (baselineCigarettesPerDay - cigarettes) * sex.minutesPerCigarette
}
