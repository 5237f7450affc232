/*
 * Keeps a display name and its write time in millis in a fixed Java Preferences node. set stamps
 * the current time, adopt applies an inbound name only when its time is newer, and get lets a
 * system property override the stored name.
 */
package com.ixdetix.desktop.onboarding

import java.time.Instant
import java.util.prefs.Preferences

/**
 * The user's preferred display name, stored in the user preferences together
 * with the time it was last written.
 *
 * Last-write-wins: [adopt] applies a name *only* if its timestamp is newer than
 * the stored one, and keeps that timestamp instead of re-stamping it.
 */
object ProfileName {
    /**
     * A getter, so the node is looked up again on every access.
     */
    private val node get() = Preferences.userRoot().node("com/ixdetix/app/profile")

    fun get(): String =
        // The `thelongview.profileName` system property, when set, wins over the stored name.
        (System.getProperty("thelongview.profileName")
            ?: node.get("profile.name", "")).trim()

    /** When the stored name was last written, or null if never. */
    fun updatedAt(): Instant? =
        node.getLong("profile.name.at", 0L).takeIf { it > 0L }?.let(Instant::ofEpochMilli)

    fun set(value: String) {
        // Names longer than 40 characters are cut to their first 40.
        node.put("profile.name", value.take(40))
        node.putLong("profile.name.at", System.currentTimeMillis())
        // A failed flush is ignored, so set never throws from it.
        runCatching { node.flush() }
    }

    /**
     * Adopt an inbound [name] *only* if [at] is strictly newer than the stored
     * timestamp; the stored timestamp then becomes [at]. A `null` or older `at`
     * is a no-op.
     */
    fun adopt(name: String?, at: Instant?) {
        // With nothing stored the default 0 lets any positive time through; with 1000 stored,
        // at=1000 is a no-op and at=1001 is applied.
        if (at == null || at.toEpochMilli() <= node.getLong("profile.name.at", 0L)) return
        // A null name is stored as empty, and unlike set it is not cut to 40 characters.
        node.put("profile.name", name.orEmpty())
        node.putLong("profile.name.at", at.toEpochMilli()) // keep the given time, don't stamp now()
        runCatching { node.flush() }
    }

}
