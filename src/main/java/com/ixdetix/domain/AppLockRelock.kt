package com.ixdetix.domain

/**
 * How long the app stays unlocked after the user leaves, before it asks for the passcode
 * again.
 */
enum class AppLockRelock(val raw: String, val graceSeconds: Int) {
    IMMEDIATELY("Immediately", 0),
    /**
     * At 60 seconds of grace, 59.9 seconds away stays unlocked and 60 locks. IMMEDIATELY locks
     * even at 0.
     */
    AFTER_ONE_MINUTE("After 1 minute", 60),
    AFTER_FIVE_MINUTES("After 5 minutes", 300),
    AFTER_FIFTEEN_MINUTES("After 15 minutes", 900),
    AFTER_ONE_HOUR("After 1 hour", 3600);

    /** Whether the app should lock again after being away for [secondsAway]. */
    fun locksAfter(secondsAway: Double): Boolean =
        // NaN and negative durations fail closed: ordered compares on NaN are false.
        !(secondsAway >= 0) || !(secondsAway < graceSeconds)

    companion object {
        val DEFAULT: AppLockRelock = AFTER_ONE_MINUTE

        // A null or unmatched raw string falls back to DEFAULT, so renaming a raw value resets
        // stored choices.
        fun from(raw: String?): AppLockRelock =
            entries.firstOrNull { it.raw == raw } ?: DEFAULT
    }
}
