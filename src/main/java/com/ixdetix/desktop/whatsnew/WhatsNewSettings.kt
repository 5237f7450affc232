/*
 * Stores release-notes state in java.util.prefs user preferences: the last version marked seen and
 * an opt-out flag. Every read and write runs inside runCatching, so storage errors never
 * propagate, and failed reads fall back to null or false.
 */
package com.ixdetix.desktop.whatsnew

import java.util.prefs.Preferences

/**
 * Persists the last version whose release notes were shown, and whether
 * the user has opted out of release notes.
 *
 * Stored under the shared display preferences node.
 */
object WhatsNewSettings {
    private const val KEY = "whatsNew.lastSeen"
    private const val OPTED_OUT_KEY = "whatsNew.optedOut"
    private val prefs: Preferences by lazy {
        Preferences.userRoot().node("com/ixdetix/desktop/display")
    }

    /**
     * The version string stored from the last successful "mark seen" call,
     * or null if none is stored or it can't be read.
     */
    fun lastSeen(): String? = runCatching { prefs.get(KEY, null) }.getOrNull()

    /**
     * A failed write is silently dropped, so lastSeen can keep returning the earlier version.
     */
    fun markSeen(version: String) {
        runCatching { prefs.put(KEY, version) }
    }

    /**
     * Whether the user has opted out of release notes. False if the value
     * can't be read.
     */
    fun optedOut(): Boolean =
        runCatching { prefs.getBoolean(OPTED_OUT_KEY, false) }.getOrDefault(false)

    fun optOut() {
        setOptedOut(true)
    }

    fun setOptedOut(value: Boolean) {
        runCatching { prefs.putBoolean(OPTED_OUT_KEY, value) }
    }
}
