package com.ixdetix.domain

/**
 * The unifying shape for a badge: kind + threshold, so callers can iterate without bespoke
 * wrappers.
 */
data class Badge(
    val kind: BadgeKind,
    val threshold: Int,
    /** Set only for [BadgeKind.BODY] — links to the underlying HealthMilestone id. */
    val healthMilestoneId: String? = null,
) {
    /** Globally unique id per badge instance. */
    val id: String
        get() {
            val milestone = healthMilestoneId
            // Body ids use the milestone id, not the threshold. Others read kind.threshold, for
            // example "days.30" or "money.50".
            return if (milestone != null) "body.$milestone" else "${kind.rawValue}.$threshold"
        }
}
