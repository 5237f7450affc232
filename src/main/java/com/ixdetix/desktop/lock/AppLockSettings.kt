package com.ixdetix.desktop.lock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdetix.domain.AppLockPolicy
import com.ixdetix.domain.AppLockRelock
import com.ixdetix.domain.AppLockState
import com.ixdetix.format.i18n.t
import java.util.prefs.Preferences

/**
 * Where the app-lock settings and live lock state live on desktop: the on/off
 * and relock choice (persisted), the in-memory "is it locked right now," and
 * the window-focus tracking that decides when the lock engages again.
 *
 * Compose state holders back the observable values,
 * `java.util.prefs.Preferences` holds the persisted ones, and [WindowsHello]
 * does the verification. The relock decision is `AppLockRelock.locksAfter`,
 * and the entitlement decision is `AppLockPolicy.settle`.
 */
object AppLockSettings {

    private const val ENABLED_KEY = "appLockEnabled"
    private const val RELOCK_KEY = "appLockRelock"

    /** Name of the last [AppLockDisarmReason], persisted until the lock is
     * turned back on or the notice is cleared.
     */
    private const val DISARMED_NOTICE_KEY = "appLockDisarmedNotice"

    /** Persisted flag for a lock choice that [AppLockPolicy] has not armed yet.
     */
    private const val WAITING_FOR_PREMIUM_KEY = "appLockWaitingForPremium"

    // A user-scoped preferences node, created on first use.
    private val prefs: Preferences by lazy {
        Preferences.userRoot().node("com/ixdetix/desktop/display")
    }

    /** Whether the on-this-device lock is on. Observable Compose state; changed
     * through [updateEnabled] or [disarmAndUnlock].
     */
    var isEnabled: Boolean by mutableStateOf(runCatching { prefs.getBoolean(ENABLED_KEY, false) }.getOrDefault(false))
        private set

    /** When the lock engages again after the window has lost focus; see
     * [windowGainedFocus].
     */
    var relock: AppLockRelock by mutableStateOf(AppLockRelock.from(runCatching { prefs.get(RELOCK_KEY, null) }.getOrNull()))
        private set

    /** Whether a lock choice is still pending. The persisted bit is separate
     * from [isEnabled].
     */
    var isWaitingForPremium: Boolean by mutableStateOf(runCatching { prefs.getBoolean(WAITING_FOR_PREMIUM_KEY, false) }.getOrDefault(false))
        private set

    /** Whether the window is currently hidden behind the lock screen. Only this
     * object's transitions change it.
     */
    var isLocked: Boolean by mutableStateOf(false)
        private set

    /** True while a Windows Hello prompt is in flight; a second [verify] call
     * is ignored meanwhile.
     */
    var isVerifying: Boolean by mutableStateOf(false)
        private set

    /** The most recent failure message, or null.
     */
    var lastFailureMessage: String? by mutableStateOf(null)
        private set

    /** The persisted [AppLockDisarmReason] name of a pending disarm notice, or
     * null when none is pending. Publicly readable; cleared by
     * [clearDisarmedNotice].
     */
    var disarmedNotice: String? by mutableStateOf(runCatching { prefs.get(DISARMED_NOTICE_KEY, null) }.getOrNull())
        private set

    /**
     * Wall-clock millis of the first focus loss since focus last returned; null when no loss is
     * pending.
     */
    private var lostFocusAt: Long? = null

    fun updateEnabled(enabled: Boolean) {
        isEnabled = enabled
        // A failed preference write is ignored; the in-memory value still changes for this
        // session.
        runCatching { prefs.putBoolean(ENABLED_KEY, enabled) }
        if (enabled) clearDisarmedNotice()
        // Turning the lock off uncovers the window and drops focus tracking and
        // any failure message.
        if (!enabled) {
            isLocked = false
            lostFocusAt = null
            lastFailureMessage = null
        }
    }

    fun updateRelock(newRelock: AppLockRelock) {
        relock = newRelock
        runCatching { prefs.put(RELOCK_KEY, newRelock.raw) }
    }

    /**
     * Called at launch. If the lock is on, engage it.
     */
    fun lockAtLaunchIfEnabled() {
        if (isEnabled) isLocked = true
    }

    /**
     * Records when the window lost focus, if the lock is on and not already
     * engaged. The first loss is kept until focus returns.
     */
    fun windowLostFocus() {
        // Nothing is recorded while already locked, so time spent behind the lock screen never
        // counts as time away.
        if (!isEnabled || isLocked) return
        if (lostFocusAt == null) {
            lostFocusAt = System.currentTimeMillis()
        }
    }

    /**
     * Locks if the time since focus was lost is long enough for [relock].
     */
    fun windowGainedFocus() {
        val lostAt = lostFocusAt
        // Cleared before the early return so a stale timestamp from before the lock engaged or was
        // turned off never counts toward the next relock.
        lostFocusAt = null
        if (!isEnabled || isLocked || lostAt == null) return
        // Example: focus lost at 10_000 ms and regained at 75_500 ms gives 65.5 seconds for
        // locksAfter.
        val elapsedSeconds = (System.currentTimeMillis() - lostAt) / 1_000.0
        if (relock.locksAfter(elapsedSeconds)) isLocked = true
    }

    /**
     * Opens a Windows Hello prompt on a background thread. [onFinished] runs on
     * that thread after any outcome.
     */
    fun verify(onFinished: () -> Unit = {}) {
        // Checked and set on the calling thread before the worker starts, so back-to-back calls
        // from one thread start a single prompt.
        if (isVerifying) return
        isVerifying = true
        lastFailureMessage = null
        Thread {
            val result = WindowsHello.verify()
            // A prompt that times out or fails while Windows Hello still reports
            // itself available keeps the lock engaged; only a device without
            // Windows Hello disarms it.
            val helloGone = result == WindowsHello.Result.Unavailable && !WindowsHello.isAvailable()
            isVerifying = false
            when (result) {
                WindowsHello.Result.Verified -> {
                    isLocked = false
                    lostFocusAt = null
                }
                WindowsHello.Result.Refused -> lastFailureMessage = t("Not verified. Try again.")
                WindowsHello.Result.Unavailable ->
                    if (helloGone) {
                        disarmAndUnlock(AppLockDisarmReason.HelloUnavailable)
                    } else {
                        lastFailureMessage = t("Not verified. Try again.")
                    }
            }
            onFinished()
        }.also { it.isDaemon = true }.start()
    }

    /**
     * Turns the lock off, uncovers the window, and stashes the reason so it can
     * be shown until the notice is cleared.
     */
    fun disarmAndUnlock(reason: AppLockDisarmReason) {
        isEnabled = false
        runCatching { prefs.putBoolean(ENABLED_KEY, false) }
        isLocked = false
        lostFocusAt = null
        lastFailureMessage = reason.message
        disarmedNotice = reason.name
        runCatching { prefs.put(DISARMED_NOTICE_KEY, reason.name) }
    }

    fun clearDisarmedNotice() {
        disarmedNotice = null
        runCatching { prefs.remove(DISARMED_NOTICE_KEY) }
    }

    /**
     * Records the onboarding decision, then settles it against the entitlement
     * and this device's authenticator state.
     */
    fun applySetupChoice(wantsLock: Boolean, newRelock: AppLockRelock, allowsAppLock: Boolean) {
        updateRelock(newRelock)
        // The pending flag is cleared first so the settle in entitlementChanged starts from the
        // fresh choice rather than an older pending one.
        isWaitingForPremium = false
        runCatching { prefs.putBoolean(WAITING_FOR_PREMIUM_KEY, false) }
        updateEnabled(wantsLock)
        entitlementChanged(allowsAppLock)
    }

    /**
     * Settles the lock state through [AppLockPolicy] for the given entitlement;
     * persists and applies the result only when it differs from the current one.
     */
    fun entitlementChanged(allowsAppLock: Boolean) {
        val before = AppLockState(isEnabled, isWaitingForPremium)
        // Availability is probed only when the entitlement allows the lock and a choice is
        // pending. Otherwise canAuthenticate is false, no PowerShell process is started, and this
        // call does not block.
        val canAuthenticate = allowsAppLock && before.isWaitingForPremium && WindowsHello.isAvailable()
        val after = AppLockPolicy.settle(before, allowsAppLock, canAuthenticate)
        // When settle returns a state equal to the current one, nothing is written and
        // updateEnabled's side effects do not run.
        if (after == before) return
        isWaitingForPremium = after.isWaitingForPremium
        runCatching { prefs.putBoolean(WAITING_FOR_PREMIUM_KEY, after.isWaitingForPremium) }
        // Applied through updateEnabled so enabling clears a disarm notice, and disabling uncovers
        // the window and drops focus tracking.
        updateEnabled(after.isEnabled)
    }
}
