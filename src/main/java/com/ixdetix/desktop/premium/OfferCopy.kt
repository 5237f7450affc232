/*
 * Builds the premium offer's text lines from the user's name, habit, day count, chosen features
 * and stated reason. Every line goes through t with positional placeholders, and most methods have
 * a form without a name and a form that leads with the name and a comma. When the name leads, the
 * phrase after it has its first character lowercased so it reads on mid-sentence. The methods
 * share no state and can be called in any order.
 */
package com.ixdetix.desktop.premium

import com.ixdetix.domain.Habit
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.format.i18n.t

/**
 * The wording of the premium offer: the headlines, the line that marks how
 * many days the user has behind them, and the row that names what they keep.
 */
internal object OfferCopy {

    /**
     * The first-goal headline for the user's habit, addressed by name when
     * one is given.
     */
    fun firstGoalTitle(name: String?, habit: Habit): String {
        // A null or empty name returns this line unchanged; a named line uses its own string per
        // habit rather than prefixing core.
        val core = when (habit) {
            Habit.POUCHES -> t("Your first 7 days without pouches")
            Habit.VAPES -> t("Your first 7 days without vapes")
            Habit.CIGARETTES -> t("Your first 7 days without smoking")
        }
        if (name.isNullOrEmpty()) return core
        return when (habit) {
            Habit.POUCHES -> t("%1\$s, your first 7 days without pouches", name)
            Habit.VAPES -> t("%1\$s, your first 7 days without vapes", name)
            Habit.CIGARETTES -> t("%1\$s, your first 7 days without smoking", name)
        }
    }

    /**
     * A returning user's line: the count of days when there are any,
     * otherwise a plain "keep what you've built".
     */
    fun later(name: String?, days: Int): String {
        // Zero or negative days fall back to the line without a count, so no count of 0 or below
        // is ever shown.
        if (days <= 0) {
            return if (name.isNullOrEmpty()) t("Keep what you’ve built")
            else t("%1\$s, keep what you’ve built", name)
        }
        // One day takes its own singular string; 5 days gives "5 days in. Keep going".
        val core = if (days == 1) {
            t("1 day in. Keep going")
        } else {
            t("%1\$d days in. Keep going", days)
        }
        if (name.isNullOrEmpty()) return core
        // The count follows the name mid-sentence, so its first letter is lowered.
        val lower = if (core.isNotEmpty()) {
            // In English the count line starts with a digit, so lowercasing leaves it unchanged;
            // it only matters when a translation starts with a letter.
            core[0].toString().lowercase() + core.substring(1)
        } else {
            core
        }
        return t("%1\$s, %2\$s", name, lower)
    }

    /** The line shown when the user's 3 days are almost up. */
    fun dayThree(name: String?): String {
        return if (name.isNullOrEmpty()) t("Your 3 days are almost up")
        else t("%1\$s, your 3 days are almost up", name)
    }

    /** The promo headline: how much time the user can win back. */
    fun title(name: String?, timeText: String): String {
        // Non-breaking spaces keep the time figure on one line.
        val text = timeText.replace(' ', '\u00A0')
        return if (name.isNullOrEmpty()) {
            t("You can win back %1\$s", text)
        } else {
            t("%1\$s, you can win back %2\$s", name, text)
        }
    }

    /**
     * The headline addressed by name, with its first letter lowered so it
     * reads on after the name. Without a name or a headline it is returned
     * as is.
     */
    fun named(headline: String, name: String?): String {
        if (name.isNullOrEmpty() || headline.isEmpty()) return headline
        // Only the first character is lowered: the headline "Protect your progress" with a name
        // becomes "<name>, protect your progress".
        val lower = headline[0].toString().lowercase() + headline.substring(1)
        return t("%1\$s, %2\$s", name, lower)
    }

    /**
     * The row naming what the user keeps. A short reason is carried in
     * quotes; a longer or blank one is left out.
     */
    fun keepLine(features: List<PremiumFeature>, reason: String): String {
        // Whitespace is trimmed before the length check, so a padded reason can still fit.
        val focused = reason.trim()
        // Only a reason of at most 28 characters fits in the line.
        val focus = if (focused.isNotEmpty() && focused.length <= 28) focused else null
        // With no features the line speaks of progress alone; otherwise the phrase for each
        // feature is joined into one list.
        if (features.isEmpty()) {
            return if (focus != null) t("Keep your progress going toward “%1\$s”.", focus)
            else t("Keep your progress going.")
        }
        val list = joinNatural(features.map { it.ownedPhrase() })
        return if (focus != null) t("Keep %1\$s working toward “%2\$s”.", list, focus)
        else t("Keep %1\$s working.", list)
    }
}
