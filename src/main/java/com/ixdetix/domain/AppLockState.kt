package com.ixdetix.domain

/**
 * The whole state behind "Lock app with a passcode" — pure data, so the rules can be tested
 * without touching secret storage, the clock, or the UI.
 */
data class AppLockState(
    /** The USER'S intent — what they last turned the toggle to. Distinct from being unlocked. */
    val isEnabled: Boolean,
    /** A lock they turned on that hasn't come into force yet, because they aren't premium. */
    val isWaitingForPremium: Boolean,
) {
    /**
     * This is the only state settle leaves unchanged when premium is off.
     */
    companion object {
        /** Lock off, with nothing waiting for premium. */
        val OFF = AppLockState(isEnabled = false, isWaitingForPremium = false)
    }
}
