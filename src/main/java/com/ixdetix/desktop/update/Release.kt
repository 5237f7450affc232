package com.ixdetix.desktop.update

import kotlinx.serialization.Serializable

/**
 * A published release as described by the update manifest. Only version, url
 * and sha256 are required; the remaining fields fall back to empty values.
 */
@Serializable
data class Release(
    val version: String,
    val url: String,
    val sha256: String,
    val notes: String = "",
    val notesByLanguage: Map<String, String> = emptyMap(),
    val signature: String = "",
) {
    /** The notes for [language], falling back to the language-neutral text. */
    fun notesIn(language: String): String =
        notesByLanguage[language]?.takeIf { it.isNotBlank() } ?: notes
}
