/*
 * Covers how DayKeyService maps an instant to an operational day under a clock deadline and under
 * check-in mode. It also covers DayKey parsing, ordering and day arithmetic.
 */
package com.ixdetix.domain

import java.time.Instant
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class DayKeyTest {
    /**
     * The !! turns text that does not parse into a test failure.
     */
    private fun day(value: String) = DayKey(value)!!

    @Test
    fun operationalDayFollowsTheDeadline() {
        // 02:30 in Berlin with a 04:00 deadline still belongs to the day before.
        val at = Instant.parse("2024-03-10T01:30:00Z")
        assertEquals(day("2024-03-09"), DayKeyService.operationalDayKey(at, "Europe/Berlin", "04:00"))
        // With a midnight deadline, 02:30 local time is already past it, so the key is the
        // calendar day.
        assertEquals(day("2024-03-10"), DayKeyService.operationalDayKey(at, "Europe/Berlin", "00:00"))
        // An unknown zone uses the fallback, bad deadline text means midnight.
        assertEquals(day("2024-03-10"), DayKeyService.operationalDayKey(at, "Nowhere/City", "99:00", ZoneId.of("UTC")))
    }

    @Test
    fun checkInModeMovesOnAfterACheckIn() {
        val settings = UserSettings(dayStartMode = DayStartMode.ON_CHECK_IN)
        val at = Instant.parse("2024-05-01T20:00:00Z")
        // A lambda reporting a check-in moves the evening instant to the next day's key, while
        // false keeps the calendar day.
        assertEquals(day("2024-05-02"), DayKeyService.operationalDayKey(at, "UTC", settings) { true })
        assertEquals(day("2024-05-01"), DayKeyService.operationalDayKey(at, "UTC", settings) { false })
    }

    @Test
    fun keysParseOnlyRealDatesAndOrderByCalendar() {
        assertNull(DayKey("2024-02-30"))
        // A single-digit month is rejected, so only the zero-padded form parses.
        assertNull(DayKey("2024-2-03"))
        assertTrue(day("2023-12-31") < day("2024-01-01"))
        // In a leap year February has 29 days, so two days after the 28th is the first of March.
        assertEquals(day("2024-03-01"), day("2024-02-28").addingDays(2))
        // The leap year between the two keys gives 366 days instead of 365.
        assertEquals(366, DayKeyService.daysBetween(day("2024-01-01"), day("2025-01-01")))
        // 24:00 is rejected, so hours must fall between 0 and 23.
        assertNull(DayKeyService.parseTimeOfDay("24:00"))
    }
}
