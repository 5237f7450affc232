/*
 * Exposes one persisted boolean as Compose state, read once on first access from user Preferences,
 * with false when the key is absent or unreadable.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.prefs.Preferences

internal object ReplacementCountSettings {
    private val prefs: Preferences by lazy {
        Preferences.userRoot().node("com/ixdetix/desktop/display")
    }

    private const val PREF_KEY = "countsReplacements"

    var isEnabled by mutableStateOf(
        runCatching { prefs.getBoolean(PREF_KEY, false) }.getOrDefault(false),
    )
        private set

    fun update(enabled: Boolean) {
        // The state changes first, so a failed write below still updates the in-session value but
        // leaves it unsaved.
        isEnabled = enabled
        runCatching { prefs.putBoolean(PREF_KEY, enabled) }
    }
}
