/*
 * Decides whether the upgrade prompt appears for a given count of core actions, and which saves
 * add to that count. shouldShow puts the IS_ENABLED constant in front of the fixed schedule in
 * isOnSchedule. countsAsCoreAction is independent of both.
 */
package com.ixdetix.domain

/**
 * The upgrade-prompt policy: when the buy-license prompt is on a schedule and which actions
 * advance the count. Pure / Android-free.
 *
 * ## IS_ENABLED — the one kill switch
 *
 * `IS_ENABLED` is `false`, so `shouldShow` returns `false`.
 *
 * When ON: `shouldShow(coreActionCount)` is `true` ONLY on the schedule — the 3rd core action
 * and the 10th, then every 15th from the 25th on (25, 40, 55, …). `false` otherwise.
 */
object UpgradePromptPolicy {
    const val IS_ENABLED: Boolean = false

    /** Whether to show the prompt for [coreActionCount]. */
    fun shouldShow(coreActionCount: Int): Boolean {
        if (!IS_ENABLED) return false
        // Worked cases: 40 gives (40 - 25) % 15 = 0, so true; 30 leaves 5, so false; 24 fails the
        // >= 25 test.
        return isOnSchedule(coreActionCount)
    }

    /** The schedule alone, kill switch aside. */
    fun isOnSchedule(coreActionCount: Int): Boolean =
        coreActionCount == 3 || coreActionCount == 10 || (coreActionCount >= 25 && (coreActionCount - 25) % 15 == 0)

    /**
     * Whether a save counts: it must contain a cigarette or any one other substance above zero.
     * An empty entry has nothing above zero, so it does not count.
     */
    fun countsAsCoreAction(cigarettes: Double, extras: Map<Habit, Double>): Boolean {
        // Zero and negative amounts never count, so zero cigarettes with an empty extras map gives
        // false.
        return cigarettes > 0 || extras.values.any { it > 0 }
    }
}
