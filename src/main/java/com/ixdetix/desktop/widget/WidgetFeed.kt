/*
 * Builds the data the desktop widget displays from app state, then saves it as JSON beside the
 * app. The companion's build picks one of four states in a fixed priority and, for the ready
 * state, combines win-back wording from Format, a reminder countdown from
 * NotificationPlanningPolicy and localized labels. write serializes a finished feed and swaps it
 * into place, so callers run build first and pass its result to write. The rtl default is read
 * from L10n when the feed is constructed, so it follows the locale active at build time.
 */
package com.ixdetix.desktop.widget

import com.ixdetix.domain.NotificationPlanningPolicy
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The feed the desktop app writes as widget.json for the widget. Strings are resolved in the app,
 * so the widget renders them as-is.
 */
@Serializable
data class WidgetFeed(
    /** "locked" | "setup" | "premium" | "ready" */
    val state: String,
    val title: String = "",
    val message: String = "",
    val label: String = "",
    val heroValue: String = "",
    val heroUnit: String = "",
    val supporting: String = "",
    val todayCount: String = "",
    val todayState: String = "",
    val spoken: String = "",
    val updatedAt: String = "",
    /** Local time of the write, formatted with the localized "h:mm a" pattern. */
    val asOf: String = "",
    /** "As of %1$s": worded form of [asOf]. */
    val asOfText: String = "",
    /** Localized "TODAY". */
    val todayLabel: String = "",
    val rtl: Boolean = L10n.isRightToLeft(),
) {
    /**
     * Holds the file name and the serializer shared by build and write.
     */
    companion object {
        const val FILE_NAME = "widget.json"

        // encodeDefaults: every key is written, even when the value is a blank default.
        private val json = Json {
            encodeDefaults = true
        }

        /**
         * Pure state → feed mapping. App lock is judged first, then onboarding, then the widget
         * entitlement, then the win-back payload.
         */
        fun build(
            isLocked: Boolean,
            isOnboarded: Boolean,
            allowsWidgets: Boolean,
            recoveredYears: Double,
            goalYears: Double,
            todayCigarettes: Double,
            hasLoggedToday: Boolean,
            countdownReminderTime: String?,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
            // Whether today's check-in is done; null falls back to hasLoggedToday.
            hasCheckedIn: Boolean? = null,
            // Non-null selects the free-tier win-back for this habit.
            freeHabit: String? = null,
            // Pre-formatted today count; null falls back to the cigarette count.
            todayText: String? = null,
        ): WidgetFeed = when {
            // The non-ready states fill only title, message and updatedAt, leaving every other
            // text field blank.
            isLocked -> WidgetFeed(
                state = "locked",
                title = t("The Long View is locked"),
                message = t("Open The Long View to enable this widget."),
                updatedAt = now.toString(),
            )
            // Reached only when the app is unlocked.
            !isOnboarded -> WidgetFeed(
                state = "setup",
                title = t("Almost there"),
                message = t("Finish setup in The Long View app."),
                updatedAt = now.toString(),
            )
            !allowsWidgets -> WidgetFeed(
                state = "premium",
                title = t("Your counts, right here"),
                message = t("Open the app to see the plans."),
                updatedAt = now.toString(),
            )
            else -> {
                // Both this choice and the parts below test freeHabit, so the label, caption and
                // hero always come from the same tier.
                val state = if (freeHabit != null) {
                    Format.winBackFree(recoveredYears, goalYears, freeHabit)
                } else {
                    Format.winBack(recoveredYears, goalYears)
                }
                val parts = if (freeHabit != null) {
                    // On the free tier, parts carries only a day count from Format.freeDays, with
                    // its other two values zero.
                    Format.WinBackParts(Format.freeDays(recoveredYears), 0, 0)
                } else {
                    Format.winBackParts(recoveredYears)
                }
                // When something has been won, the hero shows the day count from parts instead of
                // state.hero. For example, with parts.days = 12 it shows L10n.count(12) with
                // Format.dayUnit(12).
                val won = state.hasWonSomething

                // Minutes until the check-in reminder is due; null when no countdown applies.
                val minutes = NotificationPlanningPolicy.countdownDue(
                    now,
                    countdownReminderTime,
                    zone.id,
                    hasCheckedIn ?: hasLoggedToday,
                )?.let { due -> (due.toEpochMilli() - now.toEpochMilli()) / 60_000.0 }
                // A pending countdown takes precedence over the logged or presumed wording.
                // minutes is fractional: a due time 90,000 ms ahead gives 1.5. The countdown uses
                // hasCheckedIn when it is given, but the fallback wording always uses
                // hasLoggedToday.
                val todayState = minutes?.let(Format::checkInCountdownApprox)
                    ?: if (hasLoggedToday) Format.LOGGED_TODAY else Format.PRESUMED_TODAY

                // updatedAt is the UTC ISO-8601 form from Instant.toString. Both asOf calls get
                // the same inputs, so asOf and asOfText show the same time.
                WidgetFeed(
                    state = "ready",
                    label = state.label,
                    heroValue = if (won) L10n.count(parts.days) else state.hero.value,
                    heroUnit = if (won) Format.dayUnit(parts.days) else state.hero.unit,
                    supporting = state.caption,
                    todayCount = todayText ?: Format.cigarettes(todayCigarettes),
                    todayState = todayState,
                    spoken = state.spoken,
                    updatedAt = now.toString(),
                    asOf = asOf(now, zone),
                    asOfText = t("As of %1\$s", asOf(now, zone)),
                    todayLabel = t("TODAY"),
                )
            }
        }

        /** Local time of [now] in [zone], formatted with the localized "h:mm a" pattern. */
        private fun asOf(now: Instant, zone: ZoneId): String {
            // The pattern itself passes through t, so each locale can supply its own time layout
            // before the zoned time is formatted.
            return L10n.dateFormatter(t("h:mm a"))
                .format(now.atZone(zone))
        }

        /**
         * Atomic write (temp file → move, REPLACE_EXISTING|ATOMIC_MOVE) so a reader never sees a
         * partly written file. Failures are ignored.
         */
        fun write(directory: File, feed: WidgetFeed) {
            // Any exception from writing or moving is discarded, leaving an existing widget.json
            // untouched. A failed move can leave the .tmp file behind.
            runCatching {
                directory.mkdirs()
                // The temp file sits in the target directory, so the move stays within one file
                // system.
                val temp = File(directory, "$FILE_NAME.tmp")
                // writeText encodes as UTF-8 by default.
                temp.writeText(json.encodeToString(feed))
                // With ATOMIC_MOVE, Files.move throws AtomicMoveNotSupportedException where the
                // file system cannot move atomically, and runCatching swallows that as well.
                Files.move(
                    temp.toPath(),
                    File(directory, FILE_NAME).toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }
        }
    }
}
