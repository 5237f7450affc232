/*
 * Persists terms key-value strings in the current user's Java preferences.
 */
package com.ixdetix.desktop

import java.util.prefs.Preferences

/**
 * Stores terms values in a [Preferences] node, flushing after every write;
 * flush failures are ignored.
 */
internal class PrefsTermsStorage : TermsStorage {
    private val node = Preferences.userRoot().node("com/ixdetix/desktop/terms")

    /**
     * A missing key yields null.
     */
    override fun get(key: String): String? = node.get(key, null)

    override fun put(key: String, value: String) {
        node.put(key, value)
        // Flushing right after put pushes the value to the backing store immediately.
        runCatching { node.flush() }
    }
}
