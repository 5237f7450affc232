/*
 * Keeps at most one pending follow-up as a two-line file, plus a marker file holding the last
 * scheduling time for throttling. schedule writes both files, and takeDue later reads the pending
 * file, deletes it once due and returns its body. The fire time is based on the injected now
 * clock, but the throttle and due checks read the system wall clock.
 */
package com.ixdetix.desktop.reminder

import com.ixdetix.format.MilestoneFollowUp
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Desktop cadence + single-slot storage for the one-time milestone follow-up
 * reminder.
 *
 * At most one follow-up is ever pending; [takeDue] returns the line only once its
 * `fire_at` has passed, then clears the slot. Paid tier never gets one.
 * The fire time is computed by [MilestoneFollowUp]; this owns only disk IO.
 */
class MilestoneFollowUpStore(
    private val directory: File,
    private val now: () -> LocalDateTime = { LocalDateTime.now() },
) {
    // Both files are resolved against directory on every access.
    private val pending get() = File(directory, "milestone-follow-up")
    private val last get() = File(directory, "milestone-follow-up-last")

    /**
     * Schedules a follow-up (`fire_at` from [now] and [dailyReminderTime]).
     * Replaces any pending line; throttled to once per 14 days. No-op for paid tier.
     */
    fun schedule(body: String, dailyReminderTime: String, isPaid: Boolean) {
        if (isPaid) return
        val nowMs = System.currentTimeMillis()
        // A missing or unparsable marker counts as 0, so the first schedule passes the throttle.
        val lastMs = last.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: 0L
        if (nowMs - lastMs < MilestoneFollowUp.MIN_GAP_MS) return

        // Created first because both writes below need the directory to exist.
        directory.mkdirs()
        val fireAtMs = MilestoneFollowUp.fireAt(now(), dailyReminderTime)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Line 1: fire_at (epoch ms). Line 2: body.
        pending.writeText("$fireAtMs\n$body")
        // The marker stores when scheduling ran, not the fire time. For example, after scheduling
        // on day 0, a call on day 13 is dropped even if the first reminder already fired.
        last.writeText(nowMs.toString())
    }

    /**
     * Returns the pending follow-up body if due (once its `fire_at` passed),
     * clearing the slot; else null. For paid tier or an unreadable fire time the
     * slot is cleared and null returned.
     */
    fun takeDue(isPaid: Boolean): String? {
        val f = pending.takeIf { it.isFile } ?: return null
        // limit = 2 keeps any newlines inside the body in the second element.
        val lines = f.readText().split("\n", limit = 2)
        val fireAt = lines.firstOrNull()?.toLongOrNull()
        if (isPaid || fireAt == null) {
            f.delete()
            return null
        }
        // If it is not yet due, the file is left untouched for a later call.
        if (System.currentTimeMillis() < fireAt) return null
        f.delete() // clear once due
        // A missing or blank body still clears the slot but returns null.
        return lines.getOrNull(1)?.takeIf { it.isNotBlank() }
    }
}
