/*
 * Turns instants into day keys in a given zone, with the day optionally starting at a deadline
 * time instead of midnight, and does calendar arithmetic on those keys. Keys are written by
 * formatDayKey and read back through DayKey.parse. The key-based methods work through LocalDate
 * and return the input key, zero or Instant.MIN when parsing fails. The string overloads of
 * operationalDayKey resolve zone and deadline text with fallbacks and then delegate to the typed
 * overload, which tests deadline windows built by cutoffDate.
 */
package com.ixdetix.domain

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Converts an exact event timestamp into the local day a person experienced it in.
 * Pass a time zone explicitly when a feature must reconstruct a historical calendar day.
 */
object DayKeyService {

    /**
     * Instances are made only through the companion invoke, which returns null for an hour outside
     * 0..23 or a minute outside 0..59; the annotation also keeps copy private, so copy cannot
     * bypass that range check.
     */
    @ConsistentCopyVisibility
    data class DeadlineLocalTime private constructor(val hour: Int, val minute: Int) {
        companion object {
            operator fun invoke(hour: Int, minute: Int): DeadlineLocalTime? {
                if (hour !in 0..23 || minute !in 0..59) return null
                return DeadlineLocalTime(hour, minute)
            }
        }
    }

    /**
     * Parses a simple 24-hour `HH:MM` time without interpreting any calendar date.
     * Returns `null` when the value cannot be safely represented.
     */
    fun parseTimeOfDay(value: String): DeadlineLocalTime? {
        val components = value.split(":")
        if (components.size != 2) return null
        // Single digits are accepted, so "7:5" yields 07:05, while "07:05:00" fails the size check
        // and "24:00" fails the range check.
        val hour = components[0].toIntOrNull() ?: return null
        val minute = components[1].toIntOrNull() ?: return null
        return DeadlineLocalTime(hour, minute)
    }

    /**
     * Converts [date] into its absolute local calendar-day value.
     */
    fun dayKey(date: Instant, timezone: ZoneId): DayKey =
        DayKey.trusted(formatDayKey(date.atZone(timezone).toLocalDate()))

    /**
     * Converts [date] into the local day it was recorded in, with the calendar day
     * beginning at [deadline] instead of midnight.
     *
     * Events before the deadline continue to belong to the previous local day.
     */
    fun operationalDayKey(
        date: Instant,
        timezone: ZoneId,
        deadline: DeadlineLocalTime
    ): DayKey {
        val localDayKey = dayKey(date, timezone)

        // Each candidate day owns the span from its deadline to the next day's deadline in the
        // zone, so a span's length follows DST shifts. Example with a 04:00 deadline: an event at
        // 02:30 local on day D gives localDayKey D, and the offset -1 span runs from D-1 at 04:00
        // to D at 04:00, so D-1 is returned.
        for (dayOffset in intArrayOf(-1, 0, 1)) {
            val dayKey = addingDays(dayOffset, localDayKey)
            val nextDay = addingDays(1, dayKey)
            val cycleStart = cutoffDate(dayKey, timezone, deadline)
            val nextCycleStart = cutoffDate(nextDay, timezone, deadline)

            if (date >= cycleStart && date < nextCycleStart) {
                return dayKey
            }
        }

        // Reached only when none of the three spans contains date; the event then goes to the
        // previous day if it falls before the local day's own cutoff.
        val localDayStart = cutoffDate(localDayKey, timezone, deadline)
        return if (date < localDayStart) addingDays(-1, localDayKey) else localDayKey
    }

    /**
     * Converts [date] into its operational local day, falling back safely for invalid
     * settings or unavailable stored time zones.
     */
    fun operationalDayKey(
        date: Instant,
        timezoneID: String,
        deadlineLocalTime: String,
        fallbackTimezone: ZoneId = ZoneId.systemDefault()
    ): DayKey {
        // An unknown or malformed zone ID throws DateTimeException, so a bad stored ID quietly
        // uses fallbackTimezone.
        val timezone = try {
            ZoneId.of(timezoneID)
        } catch (_: DateTimeException) {
            fallbackTimezone
        }
        // Deadline text that cannot be parsed falls back to midnight, which makes the result the
        // plain calendar day.
        val deadline = parseTimeOfDay(deadlineLocalTime) ?: DeadlineLocalTime(0, 0)!!
        return operationalDayKey(date, timezone, deadline)
    }

    /**
     * Converts [date] into its local day under [settings]. Check-in mode moves on to the
     * following day once the current calendar day has recorded a check-in.
     */
    fun operationalDayKey(
        date: Instant,
        timezoneID: String,
        settings: UserSettings,
        fallbackTimezone: ZoneId = ZoneId.systemDefault(),
        isCheckedIn: (DayKey) -> Boolean
    ): DayKey =
        when (settings.dayStartMode) {
            DayStartMode.AT_SET_TIME -> operationalDayKey(
                date = date,
                timezoneID = timezoneID,
                deadlineLocalTime = settings.deadlineLocalTime,
                fallbackTimezone = fallbackTimezone
            )
            // A midnight deadline gives the calendar day, and isCheckedIn is asked about that key
            // once; after a check-in, the rest of that calendar day counts toward the next day.
            DayStartMode.ON_CHECK_IN -> {
                val calendarDayKey = operationalDayKey(
                    date = date,
                    timezoneID = timezoneID,
                    deadlineLocalTime = "00:00",
                    fallbackTimezone = fallbackTimezone
                )
                if (isCheckedIn(calendarDayKey)) addingDays(1, calendarDayKey) else calendarDayKey
            }
        }

    /**
     * Returns [key] shifted by [days], or [key] unchanged when it is not a valid calendar day.
     */
    fun addingDays(days: Int, key: DayKey): DayKey {
        val components = DayKey.parse(key.value) ?: return key
        val date = LocalDate.of(components.year, components.month, components.day)
        return DayKey.trusted(formatDayKey(date.plusDays(days.toLong())))
    }

    /**
     * Returns [key] shifted by calendar months. Month ends snap to the last valid day.
     */
    fun addingMonths(months: Int, key: DayKey): DayKey {
        val components = DayKey.parse(key.value) ?: return key
        val date = LocalDate.of(components.year, components.month, components.day)
        // plusMonths clamps the day, so the 31st moved into a 30-day month lands on the 30th.
        return DayKey.trusted(formatDayKey(date.plusMonths(months.toLong())))
    }

    /**
     * Returns the whole number of calendar days from [start] to [end].
     * Invalid keys intentionally yield zero.
     */
    fun daysBetween(start: DayKey, end: DayKey): Int {
        val startComponents = DayKey.parse(start.value) ?: return 0
        val endComponents = DayKey.parse(end.value) ?: return 0
        val startDate = LocalDate.of(startComponents.year, startComponents.month, startComponents.day)
        val endDate = LocalDate.of(endComponents.year, endComponents.month, endComponents.day)
        // Negative when end comes before start.
        return ChronoUnit.DAYS.between(startDate, endDate).toInt()
    }

    internal fun cutoffDate(
        key: DayKey,
        timezone: ZoneId,
        deadline: DeadlineLocalTime
    ): Instant {
        // An invalid key yields Instant.MIN, so every real instant compares at or after it. Inside
        // a DST gap atZone moves the deadline later by the gap length, and inside an overlap it
        // takes the earlier offset.
        val components = DayKey.parse(key.value) ?: return Instant.MIN
        return LocalDate.of(components.year, components.month, components.day)
            .atTime(LocalTime.of(deadline.hour, deadline.minute, 0))
            .atZone(timezone)
            .toInstant()
    }

    /**
     * Locale.ROOT keeps the digits ASCII on any device locale, so DayKey.parse can read the keys
     * back.
     */
    private fun formatDayKey(date: LocalDate): String =
        String.format(Locale.ROOT, "%04d-%02d-%02d", date.year, date.monthValue, date.dayOfMonth)
}
