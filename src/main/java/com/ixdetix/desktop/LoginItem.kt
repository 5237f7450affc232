/*
 * Keeps the start-at-login setting and mirrors it into the operating system, as a Windows Run
 * registry value or a Linux XDG autostart file. The switch lives in Compose state backed by Java
 * preferences. update and refresh change or reassert it, hand the system write to apply on a
 * background thread, and then call report, which sends at most one stats tap per settled state.
 * Preference failures are swallowed and fall back to defaults.
 */
package com.ixdetix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.prefs.Preferences
import com.ixdetix.format.i18n.t
import kotlin.io.writeText

object LoginItem {

    private const val KEY = "startAtLogin"
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "The Long View"
    const val DESKTOP_FILE = "the-long-view.desktop"

    private val prefs: Preferences by lazy {
        Preferences.userRoot().node("com/ixdetix/desktop/display")
    }

    // THE_LONG_VIEW_LOGIN_PREVIEW=1 shows the switch on other systems too.
    val isSupported: Boolean =
        DesktopOs.isWindows || DesktopOs.isLinux || System.getenv("THE_LONG_VIEW_LOGIN_PREVIEW") == "1"

    /**
     * Decided means a value was stored at some point; if the preferences cannot be read, the
     * switch counts as decided.
     */
    var isDecided: Boolean by mutableStateOf(runCatching { prefs.get(KEY, null) != null }.getOrDefault(true))
        private set

    var isEnabled: Boolean by mutableStateOf(runCatching { prefs.getBoolean(KEY, false) }.getOrDefault(false))
        private set

    fun update(enabled: Boolean) {
        isEnabled = enabled
        // Set before report runs, because report does nothing while the switch is undecided.
        isDecided = true
        runCatching { prefs.putBoolean(KEY, enabled) }
        // The registry / autostart directory must never block the UI.
        // Writes run one at a time and apply the latest setting, so the last write matches it.
        Thread { synchronized(this) { runCatching { apply(isEnabled) } } }.start()
        report()
    }

    // Rewrites the entry for the current program path while the setting is on.
    fun refresh() {
        // A disabled setting is left alone here; only update(false) removes the system entry.
        if (isEnabled) Thread { synchronized(this) { runCatching { if (isEnabled) apply(true) } } }.start()
        report()
    }

    /**
     * Sends one `login_item` tap per settled state, once the switch has been decided and stats
     * are enabled. The last reported state is kept in the preferences so a state is not sent twice.
     */
    private fun report() {
        if (!isSupported || !isDecided) return
        if (!Stats.isEnabled) return
        val state = if (isEnabled) "start_at_login_on" else "start_at_login_off"
        runCatching {
            // Because runCatching is inline, this returns from report itself. A state equal to the
            // stored one sends nothing, so repeated refresh calls produce one tap.
            if (prefs.get("startAtLoginReported", null) == state) return
            prefs.put("startAtLoginReported", state)
            Stats.tap("login_item", state)
        }
    }

    private fun apply(enabled: Boolean) {
        // Snap is detected only when both SNAP and SNAP_USER_DATA are set; the user data path then
        // serves as the Linux config root.
        val snapUserData = System.getenv("SNAP_USER_DATA")?.takeIf { System.getenv("SNAP") != null }
        // Only installed runs (Snap, AppImage, jpackage) get an entry. A Snap registers its
        // command name, never a path.
        val target = if (snapUserData != null) "the-long-view"
            else System.getenv("APPIMAGE") ?: System.getProperty("jpackage.app-path") ?: return

        // Reached only with a target. Systems other than Windows and Linux fall through with
        // nothing written.
        when {
            DesktopOs.isWindows -> {
                // The login launch passes --tray.
                val quoted = "\\\"" + target + "\\\" --tray"
                // For a target C:\Apps\LV.exe, the /d value is \"C:\Apps\LV.exe\" --tray, with the
                // quotes carried by backslash escapes. /f replaces any existing value without
                // asking.
                val command = if (enabled) {
                    listOf("reg", "add", RUN_KEY, "/v", NAME, "/t", "REG_SZ", "/d", quoted, "/f")
                } else {
                    listOf("reg", "delete", RUN_KEY, "/v", NAME, "/f")
                }
                // The reg tool's output is discarded and its exit code is not checked.
                ProcessBuilder(command)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor()
            }
            DesktopOs.isLinux -> {
                // The config root is chosen in this order: the Snap user data folder plus .config,
                // else a non-blank XDG_CONFIG_HOME, else ~/.config. The entry goes in its
                // autostart folder.
                val configDir = if (snapUserData != null) {
                    java.io.File(snapUserData, ".config")
                } else {
                    System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                        ?.let { java.io.File(it) }
                        ?: java.io.File(System.getProperty("user.home"), ".config")
                }
                val entry = java.io.File(configDir, "autostart/$DESKTOP_FILE")
                // Deleting a missing file just returns false, so turning the setting off twice
                // changes nothing.
                if (!enabled) {
                    entry.delete()
                    return
                }
                // writeText fails if the autostart folder is absent, so the folder is created
                // first.
                entry.parentFile.mkdirs()
                entry.writeText(desktopEntry(target))
            }
        }
    }

    /** The XDG autostart entry that launches [program] with `--tray`. */
    fun desktopEntry(program: String): String {
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again. A path /opt/a"b is written as Exec="/opt/a\"b" --tray.
        val escaped = program.replace("\\", "\\\\").replace("\"", "\\\"")
        return """
            [Desktop Entry]
            Type=Application
            Name=The Long View
            Exec="$escaped" --tray
            Terminal=false
            """.trimIndent() + "\n"
    }
}

/**
 * Caption for the start-at-login setting: Windows and Linux name the tray icon, other systems
 * the menu bar icon.
 */
fun startAtLoginCaption(): String =
    if (DesktopOs.isWindows || DesktopOs.isLinux) {
        t("The Long View opens when you sign in to your computer. The tray icon shows the app is running.")
    } else {
        t("The Long View opens when you sign in to your computer. The menu bar icon shows the app is running.")
    }
