/*
 * Names the two sources and maps stored text back to them.
 */
package com.ixdetix.domain

/**
 * Whether a cigarette came from the daily check-in or was added by the user.
 */
enum class CigaretteSource(val rawValue: String) {
    CHECK_IN("checkIn"),
    ADDED_BY_USER("addedByUser");

    companion object {
        /**
         * Unknown text gives null rather than a default.
         */
        fun fromRawValue(value: String): CigaretteSource? = entries.firstOrNull { it.rawValue == value }
    }
}
