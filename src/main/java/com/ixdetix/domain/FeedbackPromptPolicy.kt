package com.ixdetix.domain

/** When the in-app feedback popup shows. */
object FeedbackPromptPolicy {
    /**
     * The latest stage reached and not yet shown; none once feedback was sent or declined, or on a
     * day the upgrade screen was shown.
     */
    fun popupDue(daysSinceInstall: Int, history: FeedbackHistory, upgradeScreenShownToday: Boolean): FeedbackStage? {
        if (history.sent || history.declined || upgradeScreenShownToday) return null
        return FeedbackStage.entries.lastOrNull { it.day <= daysSinceInstall }?.takeIf { it !in history.shownStages }
    }
}
