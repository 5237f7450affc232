/*
 * Maps each PremiumFeature to its wording: a full upgrade sentence, a short name, a one-line
 * benefit, a tile label and a headline. Each mapping is an exhaustive when over the enum, so a new
 * feature fails to compile until every mapping gives it a string. All strings pass through t; only
 * the headline takes the user's habit, and only the widget wording changes with it.
 */
package com.ixdetix.desktop.premium

import com.ixdetix.domain.Habit
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.format.i18n.t

// Plain wording for each premium feature, all wrapped in [t] for translation.

/** The feature as a full sentence, for the list of what an upgrade brings. */
internal fun PremiumFeature.upgradeLine(): String = when (this) {
    PremiumFeature.WIDGETS -> t("Widgets and the small window that stays on top")
    PremiumFeature.WATCH_APP -> t("Your days on your watch")
    PremiumFeature.MONEY_SAVED -> t("The money you keep on cigarettes, pouches and pods")
    PremiumFeature.QUIT_PLAN -> t("A Walk Down Plan that takes you to zero")
    PremiumFeature.CROSS_DEVICE_SYNC -> t("Your days on every device you use")
    PremiumFeature.HEALTH_TIMELINE -> t("Your recovery timeline, with the date you reached each milestone")
    PremiumFeature.CRAVING_HISTORY -> t("Every craving you got through, with the time")
    // EXPORT has this same text here, as its short title and as its tile name.
    PremiumFeature.EXPORT -> t("Export your history")
    PremiumFeature.APP_LOCK -> t("App lock with Windows Hello")
}

/** The short feature name. */
internal fun PremiumFeature.shortTitle(): String = when (this) {
    PremiumFeature.WIDGETS -> t("Widgets and the small window")
    // WATCH_APP's short title is the same text as its upgrade line.
    PremiumFeature.WATCH_APP -> t("Your days on your watch")
    PremiumFeature.MONEY_SAVED -> t("Money you keep")
    PremiumFeature.QUIT_PLAN -> t("Your Walk Down Plan")
    PremiumFeature.CROSS_DEVICE_SYNC -> t("Sync across your devices")
    PremiumFeature.HEALTH_TIMELINE -> t("Full recovery timeline")
    PremiumFeature.CRAVING_HISTORY -> t("Your craving history")
    PremiumFeature.EXPORT -> t("Export your history")
    PremiumFeature.APP_LOCK -> t("App lock")
}

/** What the feature gives the user, in one line. */
internal fun PremiumFeature.benefitLine(): String = when (this) {
    PremiumFeature.WIDGETS -> t("Today’s counts at a glance")
    PremiumFeature.WATCH_APP -> t("Your counts on your wrist")
    PremiumFeature.MONEY_SAVED -> t("See the money you keep")
    PremiumFeature.QUIT_PLAN -> t("A plan that walks you down to zero")
    // CROSS_DEVICE_SYNC's benefit repeats its upgrade line word for word.
    PremiumFeature.CROSS_DEVICE_SYNC -> t("Your days on every device you use")
    PremiumFeature.HEALTH_TIMELINE -> t("The date you reached each milestone")
    PremiumFeature.CRAVING_HISTORY -> t("Every craving you beat, with the time")
    PremiumFeature.EXPORT -> t("Take your whole history with you")
    // APP_LOCK's benefit also allows the screen lock, while its upgrade line names Windows Hello
    // alone.
    PremiumFeature.APP_LOCK -> t("Lock the app behind Windows Hello or your screen lock")
}

/** The feature's tile name. */
internal fun PremiumFeature.tileTitle(): String = when (this) {
    PremiumFeature.WIDGETS -> t("Widgets")
    PremiumFeature.WATCH_APP -> t("Watch app")
    // MONEY_SAVED's tile reads "Savings", shorter than its short title.
    PremiumFeature.MONEY_SAVED -> t("Savings")
    PremiumFeature.QUIT_PLAN -> t("Walk Down Plan")
    PremiumFeature.CROSS_DEVICE_SYNC -> t("Synced days")
    PremiumFeature.HEALTH_TIMELINE -> t("Recovery timeline")
    PremiumFeature.CRAVING_HISTORY -> t("Craving history")
    // The EXPORT tile uses the full phrase rather than a one-word label.
    PremiumFeature.EXPORT -> t("Export your history")
    PremiumFeature.APP_LOCK -> t("App lock")
}

/** A benefit-first headline; the widget headline names the user's habit. */
internal fun PremiumFeature.headline(habit: Habit = Habit.CIGARETTES): String =
    when (this) {
        // Only WIDGETS varies by habit; when no habit is passed, the default CIGARETTES gives the
        // smoke-free wording.
        PremiumFeature.WIDGETS -> when (habit) {
            Habit.CIGARETTES -> t("Your smoke-free days, one glance away")
            Habit.POUCHES -> t("Your days without pouches, one glance away")
            Habit.VAPES -> t("Your days without vapes, one glance away")
        }

        PremiumFeature.WATCH_APP -> t("Count your days from your wrist")
        PremiumFeature.MONEY_SAVED -> t("Watch your savings add up")
        PremiumFeature.QUIT_PLAN -> t("Step down to zero, one day at a time")
        PremiumFeature.CROSS_DEVICE_SYNC -> t("Pick up where you left off, on any device")
        PremiumFeature.HEALTH_TIMELINE -> t("Watch your body recover, date by date")
        PremiumFeature.CRAVING_HISTORY -> t("Look back on every craving you beat")
        // EXPORT's headline is the same text as its benefit line.
        PremiumFeature.EXPORT -> t("Take your whole history with you")
        PremiumFeature.APP_LOCK -> t("Protect your progress")
    }
