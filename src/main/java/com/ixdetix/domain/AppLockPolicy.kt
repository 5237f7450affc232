package com.ixdetix.domain

/**
 * Settles the app-lock state against the user's premium status and whether the device can
 * authenticate — the pure half of app lock's gating.
 */
object AppLockPolicy {

    /**
     * Running it twice with the same flags gives the same state. A lock turned on without a
     * credential ends up off, not waiting.
     */
    fun settle(state: AppLockState, allowsAppLock: Boolean, canAuthenticate: Boolean): AppLockState =
        if (!allowsAppLock) {
            // Without premium the lock is off; a lock the user wanted is kept as waiting.
            if (!state.isEnabled && !state.isWaitingForPremium) state else AppLockState(false, true)
        } else if (state.isWaitingForPremium) {
            // Premium now allows it: turn the waiting lock on, but only if a credential exists.
            AppLockState(canAuthenticate, isWaitingForPremium = false)
        } else {
            // Locks already in force are not rechecked against canAuthenticate here.
            state
        }
}
