package com.ixdetix.desktop

import androidx.compose.ui.graphics.Color
import java.util.prefs.Preferences

/**
 * Whether text drawn over the hero photo uses light or dark ink.
 *
 * The user's choice is persisted in [Preferences]; [DEFAULT] applies when none is stored.
 */
enum class PhotoInk(val storedName: String) {
    /**
     * storedName is the value saved to Preferences. Changing it makes an earlier saved choice fall
     * back to DEFAULT.
     */
    LIGHT(storedName = "Light"),
    DARK(storedName = "Dark");

    /** The foreground for text drawn over the photo. */
    val text: Color
        get() = when (this) {
            LIGHT -> Color.White
            DARK -> Color(0xFF171714)
        }

    /** [text] at 88% opacity, for secondary lines over the photo. */
    val secondaryText: Color
        get() = text.copy(alpha = 0.88f)

    /** The wash laid over the hero behind the text. */
    val veil: Color
        get() = when (this) {
            // The wash contrasts with the ink: light text sits on black, dark text on white.
            LIGHT -> Color.Black
            DARK -> Color.White
        }

    /** The highlight colour laid over the photo; equal to [veil]. */
    val glow: Color
        get() = veil

    companion object {
        /** Light (white) ink is the default. */
        val DEFAULT: PhotoInk = LIGHT

        /**
         * Null, unknown or differently-cased names all map to DEFAULT, because the match is
         * case-sensitive.
         */
        fun from(storedName: String?): PhotoInk =
            entries.firstOrNull { it.storedName == storedName } ?: DEFAULT

        /** The user's in-app override, or [DEFAULT] when they have not picked one. */
        fun current(): PhotoInk = from(runCatching { prefs.get(PREF_KEY, null) }.getOrNull())

        /**
         * A Preferences failure is swallowed, so the choice is then simply not kept.
         */
        fun save(ink: PhotoInk) {
            runCatching { prefs.put(PREF_KEY, ink.storedName) }
        }

        /**
         * This node is shared with ReplacementCountSettings, so keys must stay distinct.
         */
        private val prefs: Preferences by lazy {
            Preferences.userRoot().node("com/ixdetix/desktop/display")
        }

        private const val PREF_KEY = "heroPhotoInk"
    }
}
