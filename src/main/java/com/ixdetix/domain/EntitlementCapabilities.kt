/*
 * Lists which premium features a user may use as fixed free, premium and trial bundles, and picks
 * one bundle from tier, graduation and trial state.
 */
package com.ixdetix.domain

data class EntitlementCapabilities(
    val allowsWidgets: Boolean,
    val allowsWatchApp: Boolean,
    val allowsExport: Boolean,
    val allowsMoneySaved: Boolean,
    val allowsCrossDeviceSync: Boolean,
    val allowsQuitPlan: Boolean,
    val allowsHealthTimeline: Boolean,
    val allowsAppLock: Boolean,
    val allowsPastDayTimes: Boolean
) {
    companion object {
        val free = EntitlementCapabilities(
            allowsWidgets = false,
            allowsWatchApp = false,
            allowsExport = false,
            allowsMoneySaved = false,
            allowsCrossDeviceSync = false,
            allowsQuitPlan = false,
            allowsHealthTimeline = false,
            allowsAppLock = false,
            allowsPastDayTimes = false
        )

        val premium = EntitlementCapabilities(
            allowsWidgets = true,
            allowsWatchApp = true,
            allowsExport = true,
            allowsMoneySaved = true,
            allowsCrossDeviceSync = true,
            allowsQuitPlan = true,
            allowsHealthTimeline = true,
            allowsAppLock = true,
            allowsPastDayTimes = true
        )

        /**
         * A trial grants everything premium does except cross-device sync.
         */
        val trial = premium.copy(allowsCrossDeviceSync = false)

        fun capabilities(
            tier: EntitlementTier,
            hasGraduated: Boolean,
            trialActive: Boolean = false
        ): EntitlementCapabilities = when {
            // The checks run in order: graduation grants premium whatever the tier, a premium tier
            // grants it next, and an active trial counts only when neither holds; anything else
            // gets free.
            hasGraduated -> premium
            tier == EntitlementTier.PREMIUM -> premium
            trialActive -> trial
            else -> free
        }
    }
}
