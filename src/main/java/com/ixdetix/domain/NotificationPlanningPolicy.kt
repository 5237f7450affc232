/*
 * Works out when the daily reminder should next fire and which snooze options to offer, from a
 * reminder time string, a time zone id and the current instant. Each public method resolves the
 * zone id, falling back to a caller-supplied zone when it can't be parsed. It then builds today's
 * fire instant from the reminder time on the current local date in that zone. countdownDue chooses
 * between nextReminderFireDate and pendingReminderToday by check-in state, while snoozeChoices and
 * snoozeFireDate share the fixed evening time. Nothing is kept between calls.
 */
package com.ixdetix.domain

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object NotificationPlanningPolicy {
    /** Time of day used for the "this evening" snooze target. */
    const val EVENING_TIME: String = "18:00"

    /**
     * Returns today's reminder while it is still ahead and nothing is logged, otherwise the same
     * local time a day later. For example, with a 09:00 reminder, an unlogged 08:00 gives 09:00
     * today, while 10:00 or a logged day gives 09:00 tomorrow.
     */
    fun nextReminderFireDate(
        now: Instant,
        dailyReminderTime: String,
        timezoneID: String,
        hasLoggedToday: Boolean,
        fallbackTimezone: ZoneId = ZoneId.systemDefault(),
    ): Instant {
        val timezone = timezoneID.toZoneIdOrFallback(fallbackTimezone)
        // An unparseable reminder time yields the current wall-clock time one day later instead of
        // a null.
        val todayFireDate = todayFireDate(now, dailyReminderTime, timezone)
            ?: return now.atZone(timezone).plusDays(1).toInstant()

        if (!hasLoggedToday && now.isBefore(todayFireDate)) {
            return todayFireDate
        }

        // Adding the day on the zoned value keeps the local time across a daylight-saving change,
        // so the gap can be 23 or 25 hours.
        return todayFireDate.atZone(timezone).plusDays(1).toInstant()
    }

    /**
     * When the countdown is due: the next reminder after today's when already checked in,
     * otherwise today's still-pending reminder. Null when no reminder time is set.
     */
    fun countdownDue(
        now: Instant,
        dailyReminderTime: String?,
        timezoneID: String,
        hasCheckedIn: Boolean,
        fallbackTimezone: ZoneId = ZoneId.systemDefault(),
    ): Instant? =
        if (dailyReminderTime == null) {
            null
        } else if (hasCheckedIn) {
            // Passing true always skips today's slot, so a checked-in countdown targets tomorrow's
            // reminder.
            nextReminderFireDate(
                now, dailyReminderTime, timezoneID, hasLoggedToday = true, fallbackTimezone,
            )
        } else {
            // This is null once today's time has passed, so an unchecked-in countdown ends at the
            // reminder moment.
            pendingReminderToday(
                now, dailyReminderTime, timezoneID, hasLoggedToday = false, fallbackTimezone,
            )
        }

    /**
     * The configured daily reminder time today, or null when there is no reminder time,
     * the reminder time has passed or today is already logged.
     */
    fun pendingReminderToday(
        now: Instant,
        dailyReminderTime: String?,
        timezoneID: String,
        hasLoggedToday: Boolean,
        fallbackTimezone: ZoneId = ZoneId.systemDefault(),
    ): Instant? {
        dailyReminderTime ?: return null
        if (hasLoggedToday) return null
        val timezone = timezoneID.toZoneIdOrFallback(fallbackTimezone)
        val fireDate = todayFireDate(now, dailyReminderTime, timezone) ?: return null
        // At exactly the fire instant isBefore is false, so the result is already null.
        return if (now.isBefore(fireDate)) fireDate else null
    }

    /**
     * "This evening" is offered only before 6 PM, and never when the daily reminder time is
     * already 18:00 or later.
     */
    fun snoozeChoices(
        now: Instant,
        dailyReminderTime: String,
        timezoneID: String,
        fallbackTimezone: ZoneId = ZoneId.systemDefault(),
    ): List<SnoozeChoice> {
        val timezone = timezoneID.toZoneIdOrFallback(fallbackTimezone)
        val evening = todayFireDate(now, EVENING_TIME, timezone)
        // An unparseable reminder time counts as not evening, leaving the evening option to the
        // clock alone.
        val reminderIsEvening = DayKeyService.parseTimeOfDay(dailyReminderTime)
            ?.let { it.hour >= 18 } ?: false
        val offerEvening = !reminderIsEvening && evening != null && now.isBefore(evening)
        // Filtering keeps declaration order: 15 minutes, 1 hour, optionally this evening, then
        // tomorrow.
        return SnoozeChoice.entries.filter { it != SnoozeChoice.THIS_EVENING || offerEvening }
    }

    /**
     * The fire date for a snooze choice. [SnoozeChoice.TOMORROW] returns null; the caller
     * resolves that target. "This evening" falls back to one hour when evening has passed.
     */
    fun snoozeFireDate(
        choice: SnoozeChoice,
        now: Instant,
        timezoneID: String,
        fallbackTimezone: ZoneId = ZoneId.systemDefault(),
    ): Instant? =
        when (choice) {
            SnoozeChoice.IN_15_MINUTES -> now.plusSeconds(15 * 60)
            SnoozeChoice.IN_1_HOUR -> now.plusSeconds(60 * 60)
            SnoozeChoice.THIS_EVENING -> {
                val timezone = timezoneID.toZoneIdOrFallback(fallbackTimezone)
                val evening = todayFireDate(now, EVENING_TIME, timezone)
                when {
                    // A null evening is treated the same as an evening that has already passed.
                    evening == null -> now.plusSeconds(60 * 60)
                    now.isBefore(evening) -> evening
                    else -> now.plusSeconds(60 * 60)
                }
            }
            SnoozeChoice.TOMORROW -> null
        }

    /**
     * Any id that ZoneId.of rejects, malformed or an unknown region, yields the fallback zone.
     */
    private fun String.toZoneIdOrFallback(fallback: ZoneId): ZoneId =
        try {
            ZoneId.of(this)
        } catch (_: DateTimeException) {
            fallback
        }

    /**
     * Null when the time string can't be parsed; seconds are always zero. A local time inside a
     * daylight-saving gap is shifted forward by atZone.
     */
    private fun todayFireDate(now: Instant, dailyReminderTime: String, timezone: ZoneId): Instant? {
        val time = DayKeyService.parseTimeOfDay(dailyReminderTime) ?: return null
        return LocalDateTime.of(
            now.atZone(timezone).toLocalDate(),
            LocalTime.of(time.hour, time.minute),
        ).atZone(timezone).toInstant()
    }

    /** Options for postponing the reminder. */
    enum class SnoozeChoice(val title: String) {
        IN_15_MINUTES("In 15 minutes"),
        IN_1_HOUR("In 1 hour"),
        THIS_EVENING("This evening"),
        TOMORROW("Tomorrow"),
    }
}
