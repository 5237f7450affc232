/*
 * Orders the setup screens, moves forward and back by ordinal, and reports progress as a fraction
 * of the dotted steps.
 */
package com.ixdetix.domain

enum class SetupStep {
    WHY,
    ABOUT_YOU,
    PLAN,
    WIN_BACK,
    REMINDERS,
    WIDGETS,
    INSTALL_LINK,
    HEARD,
    PREMIUM,
    ARE_YOU_SURE,

    ;

    fun getNext(): SetupStep? =
        when (this) {
            // Forward navigation ends at PREMIUM and ARE_YOU_SURE. Every other step takes the next
            // declared entry, so declaration order is the flow order.
            PREMIUM, ARE_YOU_SURE -> null
            else -> entries[ordinal + 1]
        }

    fun getPrevious(): SetupStep? =
        when (this) {
            // WHY is the first step and has no previous one. PREMIUM steps back to HEARD by
            // ordinal.
            WHY -> null
            // Stepping back from the confirmation returns to Premium.
            ARE_YOU_SURE -> PREMIUM
            else -> entries[ordinal - 1]
        }

    /** Fraction of the dotted steps reached; 1.0 for the steps outside them. */
    val progress: Double
        get() {
            val index = dotted.indexOf(this)
            if (index < 0) return 1.0
            // There are eight dotted steps, so PLAN at index 2 gives 3/8 = 0.375 and HEARD gives
            // 8/8 = 1.0.
            return (index + 1).toDouble() / dotted.size
        }

    /** 0-based position among the dotted (progress-bearing) steps; the last one for the others. */
    val pillIndex: Int
        get() = dotted.indexOf(this).takeIf { it >= 0 } ?: (dotted.size - 1)

    /**
     * dotted is computed once from entries, so inserting a step into the enum updates both
     * progress and pillIndex.
     */
    companion object {
        /** The dotted (progress-bearing) steps: everything but the two premium steps. */
        val dotted: List<SetupStep> =
            entries.filter { it != PREMIUM && it != ARE_YOU_SURE }
    }
}
