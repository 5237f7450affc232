package com.ixdetix.desktop.reminder

import com.ixdetix.desktop.DesktopOs

/**
 * Detects the Windows taskbar color scheme.
 *
 * Reads `HKCU\Software\Microsoft\Windows\CurrentVersion\Themes\Personalize`
 * value `SystemUsesLightTheme`:
 *   - `0x0` -> dark theme
 *   - `0x1` -> light theme
 *
 * Returns `true` when the taskbar is dark. On any non-Windows host, or
 * when the registry query fails, returns `false`.
 */
object TaskbarTheme {

    fun isDark(): Boolean {
        // Non-Windows hosts return false without spawning a process.
        if (!DesktopOs.isWindows) return false
        return runCatching {
            val process = ProcessBuilder(
                "reg", "query",
                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                "/v", "SystemUsesLightTheme"
            ).redirectErrorStream(true).start()
            // readText blocks until reg exits. With stderr merged in, an error message lands here
            // too, and one without 0x0 counts as light.
            val output = process.inputStream.bufferedReader().readText()
            // The queried value reads 0x0 when the dark theme is active.
            output.contains("0x0")
        }.getOrElse {
            // A failed query is treated as a light taskbar.
            false
        }
    }
}
