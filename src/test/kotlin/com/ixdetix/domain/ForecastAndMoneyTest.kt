/*
 * Checks ForecastCalculator's loss and recovery figures for a fixed profile, the fallback used
 * when a region has no life table, and MoneySaved's savings, walk-down and locale-tolerant
 * parsing.
 */
package com.ixdetix.domain

import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ForecastAndMoneyTest {
    private val profile = SmokerProfile(35, Sex.MALE, 10.0, 20.0)

    @Test
    fun forecastCountsMinutesPerCigaretteAndRecovery() {
        val calc = ForecastCalculator()
        val now = calc.forecast(profile)
        // 20 a day for ten years at the male minutes per cigarette, below the loss knee.
        assertEquals(20.0 * 365.25 * 10.0 * Sex.MALE.minutesPerCigarette / SmokingModel.minutesPerYear, now.lossYears, 1e-9)
        assertEquals(0.0, now.recoveredYears)
        assertEquals(now.recoverableYears, calc.lifetimeGoalYears(profile))
        val later = calc.forecast(profile, abstinenceYears = 5.0, ageAtQuitting = 55.0)
        // Quitting later at an older age leaves fewer recoverable years.
        assertTrue(later.recoverableYears < now.recoverableYears)
        // The forecast age must equal the baseline life expectancy, minus the loss, plus the
        // recovery.
        assertEquals(later.baselineLifeExpectancy - later.lossYears + later.recoveredYears, later.forecastAge, 1e-9)
    }

    @Test
    fun regionWithoutDataFallsBackToTheUsTable() {
        val choice = LifeTables.choice("FR")
        assertTrue(choice.isFallback)
        assertEquals("US", choice.regionCode)
    }

    @Test
    fun moneySavedAndPriceParsing() {
        assertEquals(20.0, MoneySaved.saved(40.0, 10.0, 20.0))
        // A zero third argument gives zero savings.
        assertEquals(0.0, MoneySaved.saved(40.0, 10.0, 0.0))
        // Walking down from 10 over 14 days: the first day's target is the start, so nothing is kept.
        assertEquals(0.0, MoneySaved.walkDownSavings(10.0, 10.0, 20.0, 14, 1))
        // A comma with two digits after it is read as a decimal point.
        assertEquals(12.5, MoneySaved.parsePrice("12,50"))
        // A dot followed by three digits is read as a thousands separator, so this is 1250, not
        // 1.25.
        assertEquals(1250.0, MoneySaved.parsePrice("1.250"))
        assertEquals(1234.5, MoneySaved.parsePrice("1,234.50"))
        // Arabic-Indic digits with the Arabic decimal separator parse to the same 7.5.
        assertEquals(7.5, MoneySaved.parsePrice("٧٫٥"))
        // Negative prices are rejected with null.
        assertNull(MoneySaved.parsePrice("-3"))
        assertNull(MoneySaved.parseWholeCount("0"))
        // Zero counts are rejected, and surrounding spaces are trimmed.
        assertEquals(25, MoneySaved.parseWholeCount(" 25 "))
    }

    @Test
    fun extrasWalkDownUsesTheRecentRate() {
        val ledger = SmokingLedger()
        val end = DayKey("2024-05-07")!!
        // Only the final day is logged, with zero cigarettes and zero pouches.
        ledger.log(0.0, end, Instant.EPOCH, extras = mapOf(Habit.POUCHES to 0.0))
        val extra = ExtraHabit(Habit.POUCHES, 10.0, 5.0, 20.0)
        // Six unlogged days at the baseline and one at zero.
        val walk = MoneySaved.extrasAnnualWalkDown(listOf(extra), ledger, end)
        // The savings must equal the before figure minus the now figure.
        assertEquals(walk.before - walk.now, walk.saved, 1e-9)
        assertTrue(walk.saved > 0)
    }
}
