package com.ixdetix.desktop

/** Host-OS detection from the `os.name` system property. */
object DesktopOs {
    /**
     * A missing property gives an empty name, so both flags are false.
     */
    private val name = (System.getProperty("os.name") ?: "").lowercase()
    val isWindows: Boolean = name.startsWith("windows")
    val isLinux: Boolean = name.contains("linux")
}
