/*
 * Decides when the in-app feedback popup shows and when an OS push for each feedback stage is
 * scheduled, delivered or discarded, keeping all flags and times in one persisted store. planPush
 * turns the install time and stored history into target times, marks those stages pushed and
 * caches each target in epoch millis. takeDuePush later reads those cached times through
 * fireVerdict and clears them as it drops or delivers. openFollowsPush links an app open to the
 * last delivery, and finish uses historyAfter to record how an ask ended, cancelling remaining
 * pushes once the history changes.
 */
package com.ixdetix.desktop.report

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdetix.domain.FeedbackHistory
import com.ixdetix.domain.FeedbackPromptPolicy
import com.ixdetix.domain.FeedbackStage
import com.ixdetix.format.i18n.t
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * The desktop wiring of the feedback prompt: the popup rule comes from the shared
 * [FeedbackPromptPolicy]; this object owns the desktop state (window flags, the persisted
 * store) and the scheduling of the optional OS push for each stage.
 */
object FeedbackPrompt {
    /** Small persisted store backing the policy on desktop. */
    val store = FeedbackPromptStore()

    /** Whether the popup window is currently active. */
    var isWindowActive by mutableStateOf(false)

    /** The screen the popup is shown over; "other" by default. */
    @Volatile
    var currentScreen: String = "other"

    /** Whether the report sheet is open over another screen. */
    var isOtherSheetOpen by mutableStateOf(false)

    /** Note that the upgrade screen was shown today. */
    fun noteUpgradeScreenShown(today: LocalDate = LocalDate.now()) {
        // The day is stored as ISO text, so the check below is a string comparison, and only one
        // day is kept: each call overwrites the last.
        store.lastUpgradeDay = today.toString()
    }

    /** Whether the upgrade screen was shown today. */
    fun upgradeScreenShownToday(today: LocalDate = LocalDate.now()): Boolean =
        store.lastUpgradeDay == today.toString()

    /** How many whole days ago [installAtMillis] was, never negative. */
    fun daysSinceInstall(installAtMillis: Long, now: ZonedDateTime = ZonedDateTime.now()): Int {
        // Both moments are read in now's zone, so this counts calendar days rather than 24-hour
        // spans; an install at 23:00 seen at 01:00 the next day gives 1.
        val installDay = Instant.ofEpochMilli(installAtMillis).atZone(now.zone).toLocalDate()
        // An install time later than now gives 0 instead of a negative count.
        return ChronoUnit.DAYS.between(installDay, now.toLocalDate()).toInt().coerceAtLeast(0)
    }

    /**
     * When this stage's OS push should fire, or null.
     *
     * The push targets 11:00 on the stage's day. If that time has already passed, the push falls
     * on the next morning as long as today is the stage's day or the day after; otherwise null.
     */
    fun pushTime(
        installAtMillis: Long,
        now: ZonedDateTime = ZonedDateTime.now(),
        stage: FeedbackStage = FeedbackStage.DAY_14,
    ): ZonedDateTime? {
        val installDay = Instant.ofEpochMilli(installAtMillis).atZone(now.zone).toLocalDate()
        // Example: stage day 14 with an install on the 1st targets 11:00 on the 15th.
        val target = installDay.plusDays(stage.day.toLong()).atTime(11, 0).atZone(now.zone)
        if (target.isAfter(now)) return target
        // Reached only once the target has passed; with stage day 14, being 14 or 15 days in moves
        // the push to 11:00 tomorrow, while 16 days in gives null.
        return if (daysSinceInstall(installAtMillis, now) in stage.day..(stage.day + 1)) {
            now.toLocalDate().plusDays(1).atTime(11, 0).atZone(now.zone)
        } else null
    }

    /**
     * Both push texts go through t rather than being used as literals.
     */
    fun pushTitle(): String = t("Please share your feedback")

    /** The notification body text. */
    fun pushBody(): String =
        t("Anything too complicated about The Long View? I\u2019d love to hear your feedback. Cheers -Sam")

    /**
     * The stages whose push should be scheduled now: only those not pushed yet, and only while
     * notifications are on and feedback was neither sent nor declined.
     */
    fun pushPlan(
        installAtMillis: Long,
        history: FeedbackHistory,
        pushed: Set<FeedbackStage>,
        notificationsOn: Boolean,
        now: ZonedDateTime = ZonedDateTime.now(),
    ): Map<FeedbackStage, ZonedDateTime> {
        // Disabled notifications or a concluded history schedule nothing at all.
        if (!notificationsOn || history.sent || history.declined) return emptyMap()
        // Already pushed stages are skipped and stages with no push time are left out, so the map
        // can be smaller than the unpushed set.
        return FeedbackStage.entries.filter { it !in pushed }
            .mapNotNull { stage -> pushTime(installAtMillis, now, stage)?.let { stage to it } }
            .toMap()
    }

    /**
     * Names take the form "day" plus the stage's day number; null or any other text gives null.
     */
    fun stageOf(name: String?): FeedbackStage? = FeedbackStage.entries.firstOrNull { "day${it.day}" == name }

    /** The stage (if any) whose in-app popup should show now. */
    fun popupDue(installAtMillis: Long, now: ZonedDateTime = ZonedDateTime.now()): FeedbackStage? {
        val daysSinceInstall = daysSinceInstall(installAtMillis, now)
        val history = store.history()
        val today = now.toLocalDate()
        // The shared policy makes the decision; this side only supplies the day count, the stored
        // history and today's upgrade-screen flag.
        return FeedbackPromptPolicy.popupDue(daysSinceInstall, history, upgradeScreenShownToday(today))
    }

    /** Whether the OS can show notifications at all. */
    fun canNotify(hasTray: Boolean, linuxNotifyAvailable: Boolean): Boolean = hasTray || linuxNotifyAvailable

    /** Schedule the planned pushes, marking each stage as pushed and storing its target time. */
    fun planPush(installAtMillis: Long, notificationsOn: Boolean, now: ZonedDateTime = ZonedDateTime.now()): Map<FeedbackStage, ZonedDateTime> {
        // Stages are marked pushed at planning time, so later plans never return them again, even
        // if their push is dropped.
        val plan = pushPlan(installAtMillis, store.history(), store.pushed(), notificationsOn, now)
        plan.forEach { (stage, at) ->
            store.markPushed(stage)
            // This cached millis value is what takeDuePush reads; 0 means no push is pending.
            store.setPushAt(stage, at.toInstant().toEpochMilli())
        }
        return plan
    }

    /** What to do with one cached push at a given moment. */
    enum class FireVerdict { NOT_YET, DELIVER, WAIT, DROP }

    /**
     * The pure push decision. [at] is the cached target in epoch millis (0 = nothing cached).
     * A push is dropped once feedback is concluded or more than a day after its target, and
     * waits while the upgrade screen was shown today.
     */
    fun fireVerdict(at: Long, nowMillis: Long, history: FeedbackHistory, upgradeToday: Boolean): FireVerdict =
        when {
            // Checks run in order, so an empty or future target is NOT_YET even when feedback is
            // concluded; with at 1000, a now of 1000 + 86_400_000 is still eligible, one
            // millisecond more drops it.
            at == 0L || nowMillis < at -> FireVerdict.NOT_YET
            history.sent || history.declined || nowMillis > at + 86_400_000L -> FireVerdict.DROP
            // WAIT keeps the cached time, so a later call can still deliver it within the day
            // after its target.
            upgradeToday -> FireVerdict.WAIT
            else -> FireVerdict.DELIVER
        }

    /**
     * The pending push that is due to show, if any; clears dropped and delivered ones and
     * records the delivery.
     */
    fun takeDuePush(nowMillis: Long = System.currentTimeMillis()): FeedbackStage? {
        // Stages are visited in entry order and at most one is delivered per call; earlier dropped
        // stages are cleared on the way, and later stages wait for the next call.
        for (stage in FeedbackStage.entries) {
            when (fireVerdict(store.pushAt(stage), nowMillis, store.history(), upgradeScreenShownToday())) {
                FireVerdict.NOT_YET, FireVerdict.WAIT -> {}
                FireVerdict.DROP -> store.setPushAt(stage, 0L)
                FireVerdict.DELIVER -> {
                    store.setPushAt(stage, 0L)
                    // The delivery moment and stage name let openFollowsPush tie a following app
                    // open to this push.
                    store.pushDeliveredAtMillis = nowMillis
                    store.pushDeliveredStageName = "day${stage.day}"
                    return stage
                }
            }
        }
        return null
    }

    /** The stage of the last delivered push, if it was delivered within the past day. */
    fun openFollowsPush(nowMillis: Long = System.currentTimeMillis()): FeedbackStage? {
        val delivered = store.pushDeliveredAtMillis
        // The window is inclusive up to one day, and a delivery time later than now gives a
        // negative difference and is ignored.
        if (delivered != 0L && nowMillis - delivered in 0L..86_400_000L) {
            return stageOf(store.pushDeliveredStageName)
        }
        return null
    }

    /** Cancel every pending push and forget the last delivery. */
    fun cancelPush() {
        // Only the cached times are cleared; the pushed marks stay, so planPush will not
        // reschedule these stages.
        FeedbackStage.entries.forEach { store.setPushAt(it, 0L) }
        // The stage name is left in place but is never read once the delivery time is 0.
        store.pushDeliveredAtMillis = 0L
    }

    /** How a feedback ask was closed. */
    enum class Exit { NO_THANKS, DISMISSED, SENT }

    /**
     * The history an exit leaves behind (pure): a sent feedback sets [FeedbackHistory.sent];
     * only an explicit "no thanks" for a stage sets [FeedbackHistory.declined]; anything else
     * leaves the history unchanged.
     */
    fun historyAfter(history: FeedbackHistory, stage: String?, exit: Exit): FeedbackHistory = when {
        exit == Exit.SENT -> history.copy(sent = true)
        // A "no thanks" with no stage name and any DISMISSED exit leave the history as it was.
        exit == Exit.NO_THANKS && stage != null -> history.copy(declined = true)
        else -> history
    }

    /** Apply an exit; if it changed the history, save it and cancel every pending push. */
    fun finish(stage: String?, exit: Exit) {
        val before = store.history()
        val after = historyAfter(before, stage, exit)
        // When nothing changed, nothing is saved and pending pushes stay scheduled.
        if (after == before) return
        store.save(after)
        cancelPush()
    }

    /** Record the popup shown for [stage]; returns the stage's 1-based position, or 0 if unknown. */
    fun recordShown(stage: String?): Int {
        // A null or unknown name saves nothing and returns 0.
        val s = stageOf(stage) ?: return 0
        store.save(store.history().recordingShown(s))
        return askNumber(s)
    }

    /**
     * Position follows the entry order, so the first stage is 1.
     */
    fun askNumber(stage: FeedbackStage) = FeedbackStage.entries.indexOf(stage) + 1
}
