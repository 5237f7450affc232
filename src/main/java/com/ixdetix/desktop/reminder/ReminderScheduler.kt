/*
 * Decides, once per polling tick, whether to show a due snooze or the daily reminder, and keeps
 * what it has fired in small text files under the state directory. A caller builds a Snapshot for
 * each tick and passes it to tick. The snooze and snoozeChoices methods hand the date math to the
 * planning policy, and snooze writes the same file that tick reads and deletes. Time, instant,
 * zone and text come from injected lambdas, so every call reads them fresh.
 */
package com.ixdetix.desktop.reminder

import com.ixdetix.domain.NotificationPlanningPolicy
import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * The desktop daily reminder. Each polling tick reads the reminder time and
 * whether today already has an entry, plus the last-fired day, which is the
 * once-per-day guard. A pending snooze, stored as epoch milliseconds in
 * [snoozeFile], is checked first.
 *
 * State is a marker file ([lastFiredFile]) holding the last fired day key,
 * written only after the notifier has been called.
 */
class ReminderScheduler(
    private val stateDirectory: File,
    private val notifier: Notifier,
    private val clock: () -> LocalTime = { LocalTime.now() },
    /** Snooze wall-time source. */
    private val instant: () -> Instant = { Instant.now() },
    /** Zone for local-calendar snooze computation. */
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    /** Reminder title and body, resolved each time a notification fires. */
    private val reminderText: () -> Pair<String, String> = { ReminderPersonalization.text() },
) {
    /**
     * The data one polling tick reads. Day-boundary correctness is decided by
     * the caller's day key.
     */
    data class Snapshot(
        /** "HH:mm". */
        val dailyReminderTime: String,
        val hasLoggedToday: Boolean,
        /** The caller's calendar-day key. */
        val dayKey: String,
    )

    /** Something that can actually show a notification. */
    fun interface Notifier {
        fun notify(title: String, body: String)
    }

    private val lastFiredFile: File get() = File(stateDirectory, "last-reminder")
    private val snoozeFile: File get() = File(stateDirectory, "snooze-until")

    /**
     * Consume one polling tick: snooze-due first (clears the marker, fires
     * through the same notifier call site, does NOT update the day-key),
     * then deliver the daily reminder iff its time has passed, today is not
     * logged, and today has not already been reminded — writing the day-key
     * only after delivery. Returns whether a notification fired.
     */
    fun tick(snapshot: Snapshot): Boolean {
        // Logging today also cancels any pending snooze, so a snooze set earlier in the day never
        // fires once an entry exists.
        if (snapshot.hasLoggedToday) {
            snoozeFile.delete()
            return false
        }

        // A missing file, blank text or non-numeric content all yield null, which skips the snooze
        // branch and falls through to the daily check instead of failing.
        val snoozeUntil = snoozeFile.takeIf { it.isFile }
            ?.readText()?.trim()?.toLongOrNull()
        // The snooze is due once the current epoch millis reach the stored value, so a stored 1000
        // with now at 1000 fires. Deleting before notifying means a later tick cannot fire the
        // same snooze again, even if notify throws.
        if (snoozeUntil != null && instant().toEpochMilli() >= snoozeUntil) {
            snoozeFile.delete()
            val (title, body) = reminderText()
            notifier.notify(title, body)
            // One notification per due snooze; does NOT update the
            // day-key marker.
            return true
        }

        // An unparseable reminder time disables only the daily reminder; a due snooze above has
        // already had its chance to fire.
        val reminderTime = parseReminderTime(snapshot.dailyReminderTime) ?: return false
        // Only the local time of day is compared. With a reminder time of 20:00, a tick at 19:59
        // returns false and one at 20:00 or later goes on.
        if (clock().isBefore(reminderTime)) return false
        // A stored key equal to today's means the reminder already fired. A different key, or none
        // on first run, lets it fire.
        if (readLastFired() == snapshot.dayKey) return false

        val (title, body) = reminderText()
        notifier.notify(title, body)
        // The marker is written after notify, so if notify throws the marker stays on the old day
        // and the next tick tries again.
        writeLastFired(snapshot.dayKey)
        return true
    }

    /**
     * Persist a snooze choice, or clear the pending snooze when the policy
     * yields no fire-date. The fire-date is computed by
     * [NotificationPlanningPolicy.snoozeFireDate] from the current instant
     * plus the zone id.
     */
    fun snooze(choice: NotificationPlanningPolicy.SnoozeChoice) {
        val fireDate = NotificationPlanningPolicy.snoozeFireDate(
            choice = choice,
            now = instant(),
            timezoneID = zone().id,
        )
        // When the policy gives no fire date, any earlier pending snooze is removed rather than
        // left to fire.
        if (fireDate == null) {
            snoozeFile.delete()
        } else {
            // The directory is created on first use. The value is written as epoch-millisecond
            // text, the format that tick parses back.
            stateDirectory.mkdirs()
            snoozeFile.writeText(fireDate.toEpochMilli().toString())
        }
    }

    /** The snooze choices available now for the given reminder time. */
    fun snoozeChoices(dailyReminderTime: String): List<NotificationPlanningPolicy.SnoozeChoice> =
        NotificationPlanningPolicy.snoozeChoices(instant(), dailyReminderTime, zone().id)

    // Blank or whitespace-only content counts as never fired.
    private fun readLastFired(): String? =
        lastFiredFile.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }

    private fun writeLastFired(key: String) {
        stateDirectory.mkdirs()
        lastFiredFile.writeText(key)
    }

    companion object {
        /** Whether this reminder can fire while the window is closed or the app is quit; always `false`. */
        const val canDeliverWhileClosed: Boolean = false

        /**
         * Parse a `dailyReminderTime` ("HH:mm"); malformed values yield null
         * rather than throwing.
         */
        fun parseReminderTime(raw: String): LocalTime? =
            try {
                // Surrounding whitespace is trimmed. HH:mm needs two-digit fields in range, so
                // "09:30" parses while "9:30" and "24:00" return null.
                LocalTime.parse(raw.trim(), DateTimeFormatter.ofPattern("HH:mm"))
            } catch (_: DateTimeParseException) {
                null
            }
    }
}
