/*
 * Decides when the milestone follow-up prompt fires and builds its title and body text, choosing a
 * money or recovered-time message from whichever figure is positive.
 */
package com.ixdetix.format

import com.ixdetix.format.i18n.t
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Scheduling policy and text of the milestone follow-up prompt.
 */
object MilestoneFollowUp {

    /** Source tag for feedback sent from the follow-up. */
    const val SOURCE = "milestone_push"

    /** 14 days in ms. */
    const val MIN_GAP_MS = 14L * 24 * 60 * 60 * 1000

    /**
     * When the prompt fires: tomorrow at the daily reminder time, in local
     * time. A malformed HH:MM falls back to 09:00.
     */
    fun fireAt(now: LocalDateTime, dailyReminderTime: String): LocalDateTime {
        val parts = dailyReminderTime.split(":").mapNotNull { it.toIntOrNull() }
        // "7:30" gives 07:30; "25:00", "8:15:00" and "ab:30" (whose bad part is dropped, leaving
        // one number) all fall back to 09:00.
        val time = if (parts.size == 2 && parts[0] in 0..23 && parts[1] in 0..59)
            LocalTime.of(parts[0], parts[1])
        else LocalTime.of(9, 0)
        // The date is always the next day, even when today's reminder time is still ahead.
        return now.toLocalDate().plusDays(1).atTime(time)
    }

    fun title(): String = t("Your progress so far")

    /** Money kept leads; recovered time is used when there is no money figure. */
    fun body(money: Double?, recoveredYears: Double?): String = when {
        money != null && money > 0 -> t(
            "You have kept %1\$s since you quit. See what that adds up to over a year.",
            Format.money(money)
        )
        // Money of zero or less falls through to this branch.
        recoveredYears != null && recoveredYears > 0 -> t(
            "You have won back %1\$s. See where your progress goes from here.",
            Format.durationYears(recoveredYears)
        )
        else -> t("Your next milestone is closer than you think.")
    }
}
