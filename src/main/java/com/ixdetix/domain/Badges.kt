package com.ixdetix.domain

/**
 * The static catalogue of every badge the app recognises. The earned set is computed from
 * the given totals — see [earned].
 */
object Badges {

    /**
     * Each number becomes one badge, and its id embeds the number, so changing a threshold changes
     * that badge's id.
     */
    val dayThresholds: List<Int> = listOf(7, 30, 100, 365)
    val moneyThresholds: List<Int> = listOf(50, 100, 500)
    val cravingThresholds: List<Int> = listOf(1, 10, 50, 100)

    /** The full catalogue — order = presentation order. */
    val all: List<Badge> =
        dayThresholds.map { Badge(kind = BadgeKind.DAYS, threshold = it) } +
        HealthMilestones.all.map {
            // The milestone's day count becomes the threshold, so body badges are earned on total
            // smoke-free days, just like DAYS.
            Badge(
                kind = BadgeKind.BODY,
                threshold = it.smokeFreeDaysRequired,
                healthMilestoneId = it.id,
            )
        } +
        moneyThresholds.map { Badge(kind = BadgeKind.MONEY, threshold = it) } +
        cravingThresholds.map { Badge(kind = BadgeKind.CRAVINGS, threshold = it) }

    /** Whether [badge] is currently earned. */
    fun isEarned(badge: Badge, totalSmokeFreeDays: Int, moneyKept: Double?, cravingsBeaten: Int): Boolean =
        when (badge.kind) {
            BadgeKind.DAYS -> totalSmokeFreeDays >= badge.threshold
            BadgeKind.BODY -> totalSmokeFreeDays >= badge.threshold
            // A null amount counts as zero, so no money badge is earned until it is known. 50.0
            // earns money.50.
            BadgeKind.MONEY -> (moneyKept ?: 0.0) >= badge.threshold.toDouble()
            BadgeKind.CRAVINGS -> cravingsBeaten >= badge.threshold
        }

    /** The earned badges, in catalogue order. */
    fun earned(totalSmokeFreeDays: Int, moneyKept: Double?, cravingsBeaten: Int): List<Badge> =
        all.filter { isEarned(it, totalSmokeFreeDays, moneyKept, cravingsBeaten) }
}
