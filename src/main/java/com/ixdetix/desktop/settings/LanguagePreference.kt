package com.ixdetix.desktop.settings

import java.util.Locale
import java.util.prefs.Preferences

/** Language override, persisted under the Long View display node. */
object LanguagePreference {
    private val prefs = Preferences.userRoot().node("com/ixdetix/desktop/display")
    private const val KEY = "settings.language"

    /** Language codes offered. */
    val codes = listOf(
        "en", "es", "es-MX", "fr", "de", "it", "pt-BR", "ja", "ko",
        "zh-Hans", "zh-Hant", "nl", "tr", "pl", "sv", "id", "ar", "hi",
        "he", "th", "vi", "ru", "uk", "el", "cs",
    )

    /** Null means follow the system language. */
    fun chosen(): String? = prefs.get(KEY, null)
    /**
     * The code is stored as given and is not checked against codes.
     */
    fun choose(code: String?) {
        // Null removes the key because Preferences.put rejects null values, so chosen() returns
        // null and locale() falls back to the JVM default.
        if (code == null) prefs.remove(KEY) else prefs.put(KEY, code)
    }

    /** The effective locale — the override, else the JVM default. */
    fun locale(): Locale = chosen()?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
}
