package com.ixdetix.domain

/** The kind of achievement a badge represents. */
enum class BadgeKind(val rawValue: String) {
    /** "Days smoke-free" — total smoke-free days. */
    DAYS("days"),
    /** "Body health" — earned from a [HealthMilestone.smokeFreeDaysRequired]. */
    BODY("body"),
    /** "Money kept" — total £/€/$ saved. */
    MONEY("money"),
    /** "Cravings beaten" — total craving logs. */
    CRAVINGS("cravings"),
}
