/*
 * Holds the hero photo's scrim and ink as Compose state, so readers recompose on change, and
 * writes each update back to storage.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdetix.desktop.PhotoInk
import java.util.prefs.Preferences

/**
 * Process-wide persisted display state (scrim and ink) for the active hero photo.
 */
internal object PhotoDisplay {
    private val prefs = Preferences.userRoot().node("com/ixdetix/desktop/display")
    /**
     * Read once, when the object is first used; it falls back to 0.5, the Today screen's default,
     * when nothing is stored under that preference key.
     */
    var scrim by mutableStateOf(prefs.getFloat("heroPhotoScrim", 0.5f))
        private set
    var ink by mutableStateOf(PhotoInk.current())
        private set

    /**
     * The state changes first and then the value is persisted, so both always hold the same
     * number.
     */
    fun updateScrim(value: Float) { scrim = value; prefs.putFloat("heroPhotoScrim", value) }

    fun updateInk(value: PhotoInk) { ink = value; PhotoInk.save(value) }
}
