package com.ixdetix.desktop

import androidx.compose.runtime.mutableStateOf
import com.ixdetix.format.i18n.t
import java.util.prefs.Preferences

/** The app-wide text sizes; [factor] scales every sp in both windows. */
enum class TextSizePreset(val factor: Float) {
    SMALL(0.9f),
    DEFAULT(1f),
    LARGE(1.25f);

    val label: String
        get() = when (this) {
            SMALL -> t("Small")
            DEFAULT -> t("Default")
            LARGE -> t("Large")
        }
}

/** The chosen text size. [TextSizePreset.DEFAULT] until changed; persisted to the OS
 *  preferences so it survives restarts. */
object TextSizeSettings {
    private const val PREF_KEY = "textSize"
    private val prefs by lazy { Preferences.userRoot().node("com/ixdetix/desktop/display") }

    /**
     * A failed read or an unknown stored name falls back to the default size.
     */
    private val presetState = mutableStateOf(
        runCatching { TextSizePreset.valueOf(prefs.get(PREF_KEY, TextSizePreset.DEFAULT.name)) }
            .getOrDefault(TextSizePreset.DEFAULT)
    )

    val preset: TextSizePreset get() = presetState.value

    /** Updates the state and persists the setting; a failed write is ignored. */
    fun update(preset: TextSizePreset) {
        presetState.value = preset
        runCatching { prefs.put(PREF_KEY, preset.name) }
    }
}
