/*
 * Builds the one or two text lines shown in the tray popup from the user's current state. The gate
 * checks run in order: locked wins over not onboarded, which wins over widgets being disallowed,
 * and each of these returns a single translated status line. Only when all three pass does it
 * return a progress line and a today line.
 */
package com.ixdetix.desktop.reminder

import com.ixdetix.format.Format
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t
import kotlin.math.roundToInt

/**
 * Lines for the tray popup: a single status line while locked, not onboarded
 * or without widgets, otherwise the win-back line and today's log line.
 */
object TrayHeroLines {
    fun compute(
        isLocked: Boolean,
        isOnboarded: Boolean,
        allowsWidgets: Boolean,
        recoveredYears: Double,
        goalYears: Double,
        todayCigarettes: Double,
        hasLoggedToday: Boolean,
        freeHabit: String? = null,
    ): List<String> = when {
        isLocked -> listOf(t("The Long View is locked"))
        !isOnboarded -> listOf(t("Finish setup in The Long View app."))
        !allowsWidgets -> listOf(t("Your number, right here"))
        else -> {
            // A non-null freeHabit selects the habit-specific win-back calculation; otherwise the
            // generic one is used.
            val win = freeHabit
                ?.let { Format.winBackFree(recoveredYears, goalYears, it) }
                ?: Format.winBack(recoveredYears, goalYears)
            val winParts = Format.winBackParts(recoveredYears)
            val free = Format.freeDays(recoveredYears)
            // The count is rounded to the nearest whole number and clamped at zero, so 2.6 shows 3
            // and -1.0 shows 0.
            val count = todayCigarettes.roundToInt().coerceAtLeast(0)
            listOf(
                if (freeHabit != null) {
                    // Any habit value other than "pouches" gets the vapes wording.
                    if (freeHabit == "pouches") t("%1\$s without pouches", p("%1\$d days", free))
                    else t("%1\$s without vapes", p("%1\$d days", free))
                } else if (win.hasWonSomething) {
                    // The day count here comes from winBackParts, while the free-habit lines above
                    // use freeDays.
                    t("%1\$s won back", p("%1\$d days", winParts.days))
                } else {
                    t("%1\$s to win back", win.hero.phrase)
                },
                if (hasLoggedToday) {
                    t(
                        "Today: %1\$d logged",
                        count,
                    )
                } else {
                    t("Today: Not logged yet")
                },
            )
        }
    }
}
