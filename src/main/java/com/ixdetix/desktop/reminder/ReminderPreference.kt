/*
 * Holds the daily-reminder choice in Compose state, read once from user Preferences. update
 * changes the state first and then stores it.
 */
package com.ixdetix.desktop.reminder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.prefs.Preferences

/**
 * Persisted "send a daily reminder" toggle. Backed by
 * `java.util.prefs.Preferences` so the choice survives restarts and is
 * scoped to the OS user.
 *
 * Exposed as a Compose-observable property so the UI can react when the
 * user flips it.
 */
object ReminderPreference {
    private const val PREF_KEY = "remindsDaily"

    private val prefs: Preferences by lazy {
        Preferences.userRoot().node("com/ixdetix/desktop/display")
    }

    /**
     * If the read fails the value falls back to true, so reminders start enabled.
     */
    var isEnabled: Boolean by mutableStateOf(
        runCatching { prefs.getBoolean(PREF_KEY, true) }.getOrDefault(true),
    )
        private set

    fun update(enabled: Boolean) {
        isEnabled = enabled
        // Write errors are swallowed; the state has already changed, so the UI still reflects the
        // new choice for this run.
        runCatching { prefs.putBoolean(PREF_KEY, enabled) }
    }
}
