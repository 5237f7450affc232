/*
 * Pairs each craving trigger with a stored raw string, and looks triggers up by that string.
 */
package com.ixdetix.domain

/** What a craving was reaching for. */
enum class CravingTrigger(val rawValue: String) {
    STRESS("stress"),
    COFFEE("coffee"),
    ALCOHOL("alcohol"),
    AFTER_FOOD("afterFood"),
    BOREDOM("boredom"),
    OTHER("other");

    companion object {
        /**
         * An unknown string gives null, not OTHER.
         */
        fun fromRawValue(value: String): CravingTrigger? = entries.firstOrNull { it.rawValue == value }
    }
}
