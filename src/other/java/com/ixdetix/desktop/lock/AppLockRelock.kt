package com.ixdetix.desktop.lock

import com.ixdetix.format.i18n.t

/**
 * How quickly the app re-locks. [graceMillis] is the delay before re-locking;
 * [IMMEDIATELY] has no grace period.
 */
enum class AppLockRelock(val displayName: String, val graceMillis: Long) {
    IMMEDIATELY("Immediately", 0L),
    AFTER_ONE_MINUTE("After 1 minute", 60_000L);

    /**
     * The localized label for display. [displayName] stays untranslated and is
     * what [fromDisplayName] matches against.
     */
    val label: String
        get() = when (this) {
            IMMEDIATELY -> t("Immediately")
            AFTER_ONE_MINUTE -> t("After 1 minute")
        }

    companion object {
        /** Fallback when no entry matches in [fromDisplayName]. */
        val DEFAULT: AppLockRelock = AFTER_ONE_MINUTE

        /**
         * Matches only the untranslated displayName, so a localized label, null or unknown name
         * falls back to DEFAULT (one minute), never IMMEDIATELY.
         */
        fun fromDisplayName(name: String?): AppLockRelock =
            entries.firstOrNull { it.displayName == name } ?: DEFAULT
    }
}
