/*
 * Adds calculations and entitlement checks to domain models as extension functions. habitCost
 * scales a clamped daily count by a per-cigarette price and the period length, and lockedFeatures
 * is built from allows.
 */
package com.ixdetix.domain

import kotlin.math.max

/**
 * Extensions that hang calculations and entitlement queries off the domain models without cluttering
 * the model files.
 */

/** Cost of the cigarette habit over [period]; 0 when the daily count isn't finite. */
fun MoneySaved.habitCost(
    cigarettesPerDay: Double,
    pricePerPack: Double,
    cigarettesPerPack: Double,
    period: HabitCostPeriod,
): Double {
    // NaN and infinite counts return 0 before any multiplication, so they never spread into the
    // cost.
    if (!cigarettesPerDay.isFinite()) return 0.0
    // Negative counts clamp to 0. For example, 10 a day at a per-cigarette price of 0.5 gives 5.0
    // per day, multiplied by period.days.
    val perDay = max(0.0, cigarettesPerDay) * pricePerCigarette(pricePerPack, cigarettesPerPack)
    return perDay * period.days
}

/** Whether these capabilities unlock [feature]. */
fun EntitlementCapabilities.allows(feature: PremiumFeature): Boolean =
    when (feature) {
        PremiumFeature.WIDGETS -> allowsWidgets
        PremiumFeature.WATCH_APP -> allowsWatchApp
        PremiumFeature.MONEY_SAVED -> allowsMoneySaved

        PremiumFeature.QUIT_PLAN -> allowsQuitPlan

        PremiumFeature.CROSS_DEVICE_SYNC -> allowsCrossDeviceSync
        PremiumFeature.HEALTH_TIMELINE -> allowsHealthTimeline
        // The craving history unlocks together with the quit plan.
        PremiumFeature.CRAVING_HISTORY -> allowsQuitPlan
        PremiumFeature.EXPORT -> allowsExport
        PremiumFeature.APP_LOCK -> allowsAppLock
    }

/**
 * The premium features this owner hasn't unlocked, in declaration order. Derived from [allows] so the
 * two can never disagree.
 */
val EntitlementCapabilities.lockedFeatures: List<PremiumFeature>
    get() = PremiumFeature.entries.filterNot { allows(it) }
