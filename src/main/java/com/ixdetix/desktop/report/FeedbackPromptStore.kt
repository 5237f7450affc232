/*
 * Keeps feedback-prompt and push-scheduling state as flat keys in one Preferences node, so it
 * survives restarts. history() and save() convert a FeedbackHistory to and from boolean keys, with
 * one "shown.<day>" key per FeedbackStage. The pushAt, pushed and delivery accessors keep the
 * scheduler's per-stage state next to it. Writers that flush do so inside runCatching, so a failed
 * flush to the backing store is swallowed.
 */
package com.ixdetix.desktop.report

import com.ixdetix.domain.FeedbackHistory
import com.ixdetix.domain.FeedbackStage
import java.util.prefs.Preferences

/**
 * Persists feedback-prompt state in `java.util.prefs` (a per-user node).
 */
class FeedbackPromptStore(
    private val node: Preferences =
        Preferences.userRoot().node("com/ixdetix/desktop/feedback"),
) {
    /**
     * Absent keys read as false, so a fresh node yields an empty history. A stage lands in
     * shownStages only when its shown.<day> key is true.
     */
    fun history(): FeedbackHistory = FeedbackHistory(
        sent = node.getBoolean("sent", false),
        declined = node.getBoolean("declined", false),
        shownStages = FeedbackStage.entries
            .filter { node.getBoolean("shown.${it.day}", false) }
            .toSet(),
        pushDone = node.getBoolean("pushDone", false),
    )

    fun save(history: FeedbackHistory) {
        node.putBoolean("sent", history.sent)
        node.putBoolean("declined", history.declined)
        // Every stage key is rewritten, not only the shown ones, so a stage dropped from
        // shownStages is reset to false rather than left true.
        FeedbackStage.entries.forEach {
            node.putBoolean("shown.${it.day}", it in history.shownStages)
        }
        node.putBoolean("pushDone", history.pushDone)
        runCatching { node.flush() }
    }

    var lastUpgradeDay: String?
        get() = node.get("lastUpgradeDay", null)
        set(value) {
            // Null removes the key, so the getter returns null again instead of a stored string.
            if (value == null) node.remove("lastUpgradeDay") else node.put("lastUpgradeDay", value)
        }

    /**
     * Scheduler state per stage (absolute ms, 0 when unset).
     */
    fun pushAt(stage: FeedbackStage): Long = node.getLong("pushAt.${stage.day}", 0L)

    fun setPushAt(stage: FeedbackStage, value: Long) {
        node.putLong("pushAt.${stage.day}", value)
        runCatching { node.flush() }
    }

    // A stage counts as pushed when flagged, or for DAY_14 when the legacy "pushDone" flag is set.
    fun pushed(): Set<FeedbackStage> = FeedbackStage.entries
        .filter { node.getBoolean("pushed.${it.day}", false) || (it == FeedbackStage.DAY_14 && node.getBoolean("pushDone", false)) }
        .toSet()

    fun markPushed(stage: FeedbackStage) {
        node.putBoolean("pushed.${stage.day}", true)
        runCatching { node.flush() }
    }

    // Last delivery (epoch ms) and its stage.
    var pushDeliveredAtMillis: Long
        get() = node.getLong("pushDeliveredAt", 0L)
        set(value) { node.putLong("pushDeliveredAt", value); runCatching { node.flush() } }

    var pushDeliveredStageName: String
        get() = node.get("pushDeliveredStage", "day14")
        set(value) { node.put("pushDeliveredStage", value) }
}
