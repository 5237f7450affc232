/*
 * Lists the paid capabilities as plain constants with no attached values, so only names and order
 * identify them.
 */
package com.ixdetix.domain

/** The capabilities a paid plan unlocks. */
enum class PremiumFeature {
    WIDGETS,

    WATCH_APP,

    MONEY_SAVED,
    QUIT_PLAN,
    CROSS_DEVICE_SYNC,
    HEALTH_TIMELINE,
    CRAVING_HISTORY,
    EXPORT,
    APP_LOCK,
}
