package com.ixdetix.desktop.lock

import com.ixdetix.format.i18n.t

/**
 * Why the app lock turned itself off. The stored reason is turned back
 * into a readable message with [messageFor].
 */
enum class AppLockDisarmReason {
    /** Windows could not verify who the user is. */
    HelloUnavailable,

    /** Premium, which the app lock is part of, has ended. */
    PremiumEnded;

    val message: String
        get() = when (this) {
            HelloUnavailable ->
                t("Windows could not check who you are, so the app lock has been turned off.")
            PremiumEnded ->
                t("The app lock is part of Premium, so it has been turned off. Your history is untouched.")
        }

    /**
     * Stored reasons are matched by enum name. Renaming an entry makes previously stored values
     * show as their raw text.
     */
    companion object {
        /**
         * Message for a stored reason name. Falls back to the stored text
         * itself when it names no known reason.
         */
        fun messageFor(stored: String): String =
            entries.firstOrNull { it.name == stored }?.message ?: stored
    }
}
