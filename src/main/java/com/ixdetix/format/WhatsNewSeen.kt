package com.ixdetix.format

/**
 * Whether a version advanced, and through it whether the What's New screen should open once after
 * an update.
 */
object WhatsNewSeen {
    /**
     * Numeric comparison, component by component, so 1.4.9 sorts below 1.4.25. Missing or
     * non-numeric components count as 0.
     */
    fun compare(a: String, b: String): Int {
        val aa = a.split(".")
        val bb = b.split(".")
        val longest = maxOf(aa.size, bb.size)
        for (i in 0 until longest) {
            // Missing and non-numeric parts both count as 0, so "1.4" equals "1.4.0" and "1.4.x"
            // equals "1.4".
            val x = aa.getOrNull(i)?.toIntOrNull() ?: 0
            val y = bb.getOrNull(i)?.toIntOrNull() ?: 0
            // The first differing part decides: 1.4.9 against 1.4.25 compares 9 with 25.
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * Whether to open the screen after an update: never without a recorded earlier version, never
     * without anything to show, and only when the current version is newer than the saved one.
     */
    fun shouldShow(currentVersion: String, savedVersion: String?, hasItems: Boolean): Boolean {
        // With no saved version this is false, however new the current version is.
        if (savedVersion == null) return false
        if (!hasItems) return false
        return compare(currentVersion, savedVersion) > 0
    }
}
