/*
 * Persists usage key-value strings in a preferences node separate from the terms node.
 */
package com.ixdetix.desktop

import java.util.prefs.Preferences

/**
 * Stores usage values in a [Preferences] node, flushing after every write;
 * flush failures are ignored.
 */
internal class PrefsUsageStorage : UsageStorage {
    private val node = Preferences.userRoot().node("com/ixdetix/desktop/usage")

    /**
     * Missing keys yield null rather than a default.
     */
    override fun get(key: String): String? = node.get(key, null)

    override fun put(key: String, value: String) {
        node.put(key, value)
        // A failed flush still leaves the value readable through this node.
        runCatching { node.flush() }
    }
}
