package com.ixdetix.domain

import kotlin.math.max

/**
 * Graduation rule, unlocked by smoke-free time. Two tiers:
 *
 *  - A year smoke-free ([SMOKE_FREE_DAYS_REQUIRED]) *earns* graduation.
 *  - From the [SELF_DECLARED_FLOOR_DAYS] floor (90 days) the user may
 *    self-declare graduation.
 */
object GraduationPolicy {
    /** Days smoke-free required to *earn* graduation. */
    const val SMOKE_FREE_DAYS_REQUIRED = 365

    /** The floor from which a user may declare graduation themselves (3 months). */
    const val SELF_DECLARED_FLOOR_DAYS = 90

    /** True once the user has earned graduation by reaching the one-year milestone. */
    fun isEarned(totalSmokeFreeDays: Int): Boolean =
        totalSmokeFreeDays >= SMOKE_FREE_DAYS_REQUIRED

    /** True once the user may self-declare graduation (reached the 3-month floor). */
    fun canSelfDeclare(totalSmokeFreeDays: Int): Boolean =
        totalSmokeFreeDays >= SELF_DECLARED_FLOOR_DAYS

    /** Smoke-free days still needed to earn graduation; 0 once it is earned. */
    fun daysRemaining(totalSmokeFreeDays: Int): Int =
        max(0, SMOKE_FREE_DAYS_REQUIRED - totalSmokeFreeDays)

    /**
     * The graduated state to persist. It switches on once graduation is earned,
     * and once graduated, it stays graduated.
     */
    fun updated(
        hasGraduated: Boolean,
        totalSmokeFreeDays: Int,
    ): Boolean = hasGraduated || isEarned(totalSmokeFreeDays)
}
