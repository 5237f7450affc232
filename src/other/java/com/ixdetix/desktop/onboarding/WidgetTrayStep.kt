/*
 * Holds a green color and a runtime check for whether the program runs on Windows.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF2E7D5B)

/** Detect Windows at runtime; the thelongview.os property takes precedence over os.name. */
private fun isWindows(): Boolean {
    // A missing os.name becomes an empty string, so the check returns false instead of failing.
    val os = System.getProperty("thelongview.os") ?: System.getProperty("os.name").orEmpty()
    // Lowercasing first makes the match case-insensitive, so "Windows 11" matches.
    return os.lowercase().contains("win")
}
