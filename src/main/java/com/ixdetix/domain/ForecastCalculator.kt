package com.ixdetix.domain

import kotlin.math.max

/**
 * Combines the model parameters with a user profile to produce forecasts with a
 * breakdown.
 */
class ForecastCalculator(
    private val lifeTable: LifeTable = USLifeTable(),
) {
    /**
     * [abstinenceYears] is the quit duration (drives years recovered). [ageAtQuitting]
     * is the age the user quits; it defaults to today's age. [netCigaretteDelta] is
     * added to the historic cigarette total (the total never drops below zero).
     */
    fun forecast(
        profile: SmokerProfile,
        abstinenceYears: Double = 0.0,
        ageAtQuitting: Double? = null,
        netCigaretteDelta: Double = 0.0,
    ): Forecast {
        val baseline = profile.currentAge + lifeTable.remainingYears(profile.currentAge, profile.sex)

        val minutes = profile.sex.minutesPerCigarette
        // Historic totals use an averaged day (365.25 days per year).
        val historicCigarettes = profile.baselineCigarettesPerDay * SmokingModel.daysPerYear * profile.yearsSmoking
        // The clamp keeps a large negative delta from producing a negative loss, e.g. 10 per day
        // over 2 years is 7305, and a delta of -8000 gives 0.
        val totalCigarettes = max(0.0, historicCigarettes + netCigaretteDelta)

        // Minutes lost per cigarette are summed, then converted to years.
        val linearLoss = totalCigarettes * minutes / SmokingModel.minutesPerYear
        val loss = SmokingModel.cappedLoss(linearLoss)

        // A null quit age means quitting today, so the current age is used.
        val quitAge = ageAtQuitting ?: profile.currentAge.toDouble()
        val recoverable = loss * SmokingModel.recoverableFraction(quitAge)
        // Recovered years are a share of the recoverable years, not of the total loss.
        val recovered = recoverable * SmokingModel.recoveredFraction(abstinenceYears)

        // forecastAge is the baseline minus the loss, plus what abstinence wins back.
        return Forecast(
            baselineLifeExpectancy = baseline,
            lossYears = loss,
            recoveredYears = recovered,
            forecastAge = baseline - loss + recovered,
            recoverableYears = recoverable,
        )
    }

}
