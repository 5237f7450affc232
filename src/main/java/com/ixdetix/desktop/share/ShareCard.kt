/*
 * Models the shareable moments as a closed set of card variants and picks which ones to offer from
 * the current progress numbers. available branches once on whether a free habit is given: that
 * case yields exactly one card, while the other case always puts the won-back card first, followed
 * by at most one health card.
 */
package com.ixdetix.desktop.share

import com.ixdetix.domain.HealthMilestone
import com.ixdetix.domain.HealthMilestones

/**
 * The moments that can be shared: years won back, a reached health
 * checkpoint, or a habit's free days.
 */
sealed interface ShareCard {
    /** Years won back against the goal. */
    data class WonBack(val recoveredYears: Double, val goalYears: Double) : ShareCard

    /** A reached health checkpoint. */
    data class Health(val milestone: HealthMilestone) : ShareCard

    /** "N free days" for one habit. */
    data class FreeDays(val habit: String, val days: Int) : ShareCard

    companion object {
        /**
         * What is available to share for this state. A free habit only offers
         * its free days; otherwise years won back are offered together with
         * the newest reached health checkpoint, if there is one.
         */
        fun available(
            recoveredYears: Double,
            goalYears: Double,
            totalSmokeFreeDays: Int,
            freeHabit: String? = null,
        ): List<ShareCard> =
            if (freeHabit != null) {
                // The habit's day count is totalSmokeFreeDays as passed, and both year values are
                // ignored on this branch.
                listOf(FreeDays(freeHabit, totalSmokeFreeDays))
            } else {
                buildList {
                    add(WonBack(recoveredYears, goalYears))
                    // If no checkpoint is reached, lastOrNull yields null, so only the won-back
                    // card is offered.
                    HealthMilestones.reached(totalSmokeFreeDays).lastOrNull()?.let { add(Health(it)) }
                }
            }
    }
}
