package com.ixdetix.desktop

import androidx.compose.runtime.mutableStateOf
import java.util.prefs.Preferences

/** The setting for showing a countdown to the next check-in. On by default; persisted to
 *  the OS preferences so it survives restarts. */
object CheckInCountdownSettings {
    private const val PREF_KEY = "showsCheckInCountdown"
    private val prefs by lazy { Preferences.userRoot().node("com/ixdetix/desktop/display") }

    /**
     * A failed read falls back to true, so the setting starts enabled.
     */
    private val isEnabledState = mutableStateOf(
        runCatching { prefs.getBoolean(PREF_KEY, true) }.getOrDefault(true)
    )

    fun isEnabled(): Boolean = isEnabledState.value

    private fun setEnabled(enabled: Boolean) {
        isEnabledState.value = enabled
    }

    /** Updates the state and persists the setting; a failed write is ignored. */
    fun update(enabled: Boolean) {
        // State changes first, so the UI reflects the choice even when persisting fails.
        setEnabled(enabled)
        runCatching { prefs.putBoolean(PREF_KEY, enabled) }
    }
}
