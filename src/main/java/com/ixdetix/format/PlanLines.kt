/*
 * Builds the sentences for the plan card and the check-in screen from a day label, day counts and
 * a daily limit. hero and heroUse both start from quitDay and add a limit sentence after a single
 * space. The two standing methods each pick one of three wordings by comparing smoked with limit.
 */
package com.ixdetix.format

import com.ixdetix.format.i18n.t

/** Wordings for the plan card and check-in screens. */
object PlanLines {

    fun quitDay(dayLabel: String, daysAway: Int): String {
        return t("Quit day: %1\$s, %2\$s away.", dayLabel, Format.days(daysAway))
    }

    fun hero(dayLabel: String, daysAway: Int, limit: Int): String {
        return quitDay(dayLabel, daysAway) +
            " " + t("Today you can smoke up to %1\$s.", Format.cigarettes(limit.toDouble()))
    }

    /** Any habit: same sentence, the limit already phrased in that habit's unit. */
    fun heroUse(dayLabel: String, daysAway: Int, limitText: String): String {
        return quitDay(dayLabel, daysAway) + " " + t("Today you can use up to %1\$s.", limitText)
    }

    /** From the quit day on, no use at all. */
    fun quitDayMeaning(): String = t("No cigarettes from that day on.")

    /** Active-plan card: a summary of what happened today against the limit. */
    fun planCardStanding(smoked: Int, limit: Int): String {
        val did = Format.cigarettes(smoked.toDouble())
        return when {
            // Exactly one branch matches. Smoked equal to limit, including both being zero, takes
            // the middle wording.
            smoked < limit -> t(
                "You smoked %1\$s today. Your limit was %2\$s. Nice work!", did, limit
            )
            smoked == limit -> t(
                "You smoked %1\$s today. That is right at your limit of %2\$s.", did, limit
            )
            else -> t(
                "You smoked %1\$s today. Your limit was %2\$s. Tomorrow is a fresh day.",
                did, limit
            )
        }
    }

    /** Check-in: a summary of how the day went against the limit. */
    fun checkInStanding(smoked: Int, limit: Int): String {
        val did = Format.cigarettes(smoked.toDouble())
        return when {
            // The gap passed as the second argument is positive in both outer branches. Smoked 3
            // with limit 5 gives 2 under, and smoked 7 with limit 5 gives 2 over.
            smoked < limit -> t(
                "You smoked %1\$s today. %2\$s under your limit of %3\$s. Nice work!",
                did, limit - smoked, limit
            )
            smoked == limit -> t("You smoked %1\$s today. Right at your limit of %2\$s.", did, limit)
            else -> t(
                "You smoked %1\$s today. %2\$s over your limit of %3\$s. Tomorrow is a fresh day.",
                did, smoked - limit, limit
            )
        }
    }

    /** Active-plan card: how far to the quit day, and that day's label. */
    fun daysToGo(daysLeft: Int, dayLabel: String): String {
        // daysLeft goes through Format.days before it reaches the sentence, while the day label is
        // inserted exactly as given.
        return t("%1\$s to go. Quit day: %2\$s.", Format.days(daysLeft), dayLabel)
    }
}
