package com.ixdetix.domain

/** How milestones are presented. Unknown raw values fall back to [DEFAULT]. */
enum class MilestoneStyle(val rawValue: String) {
    CHECKLIST("checklist"),
    TIMELINE("timeline"),
    BADGES("badges");

    companion object {
        val DEFAULT = CHECKLIST
        /**
         * Null or unrecognised raw values map to DEFAULT instead of failing.
         */
        fun from(rawValue: String?): MilestoneStyle =
            entries.firstOrNull { it.rawValue == rawValue } ?: DEFAULT
    }
}
