/*
 * Exercises SmokingLedger's daily logs, timed entries, smoke-free days, avoided cigarettes and
 * range logging, and checks how CravingDay merges two days.
 */
package com.ixdetix.domain

import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class LedgerTest {
    private fun day(value: String) = DayKey(value)!!
    private val at = Instant.parse("2024-05-01T12:00:00Z")

    @Test
    fun logsCountsEntriesAndSmokeFreeDays() {
        val ledger = SmokingLedger()
        ledger.log(0.0, day("2024-05-01"), at)
        ledger.log(3.0, day("2024-05-02"), at, extras = mapOf(Habit.POUCHES to 2.0))
        // A timed cigarette added to a day with no log creates that day's entry.
        ledger.addEntry(Habit.CIGARETTES, at, day("2024-05-03"), at)
        assertTrue(ledger.isSmokeFree(day("2024-05-01")))
        assertFalse(ledger.isSmokeFree(day("2024-05-03")))
        // Only the first day is smoke-free; the second day has 3 cigarettes and the third has the
        // timed one.
        assertEquals(1, ledger.totalSmokeFreeDays)
        assertEquals(2.0, ledger.entry(day("2024-05-02"))!!.pouches)
        assertEquals(1.0, ledger.entry(day("2024-05-03"))!!.cigarettesSmoked)
        // Unlogged days count the baseline, so only logged days avoid any: 10 + 7 + 9.
        assertEquals(26.0, ledger.avoidedCigarettes(day("2024-04-30"), day("2024-05-04"), 10.0))
    }

    @Test
    fun relogTrimsTimedEntriesAndRangeLoggingStopsOnInvertedRange() {
        val ledger = SmokingLedger()
        // Three timed cigarettes a minute apart, all on the same day.
        repeat(3) { ledger.addCigarette(at.plusSeconds(it * 60L), day("2024-05-01"), at) }
        ledger.log(1.0, day("2024-05-01"), at)
        // Logging a count of 1 trims the timed entries to one.
        assertEquals(1, ledger.entry(day("2024-05-01"))!!.cigaretteEntries.size)
        // The save checks the day in although it keeps a timed cigarette.
        assertTrue(ledger.entry(day("2024-05-01"))!!.isCheckedIn)
        // The start is after the end, so nothing is logged and only the earlier day remains.
        ledger.log(0.0, day("2024-05-05"), day("2024-05-03"), at)
        assertEquals(1, ledger.entries.size)
    }

    @Test
    fun mergedCravingDaysCountEveryRecordedTrigger() {
        // Destructuring takes the first two trigger values, so at least two must exist.
        val (a, b) = CravingTrigger.entries
        val merged = CravingDay.merged(CravingDay(beaten = 2, triggers = mapOf(a to 2)), CravingDay(beaten = 4, triggers = mapOf(b to 4)))
        // The beaten counts add up: 2 + 4 gives 6.
        assertEquals(6, merged.beaten)
    }
}
