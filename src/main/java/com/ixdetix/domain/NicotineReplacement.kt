/*
 * Maps stored raw strings to nicotine replacement forms, giving null when none matches.
 */
package com.ixdetix.domain

/** Form of nicotine replacement. */
enum class NicotineReplacement(val rawValue: String) {
    PATCH("patch"), GUM("gum"), LOZENGE("lozenge");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Patch" returns null.
         */
        fun fromRawValue(value: String): NicotineReplacement? =
            entries.firstOrNull { it.rawValue == value }
    }
}
