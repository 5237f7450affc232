/*
 * Keeps the desktop app's saved data in files under one directory: the full state as JSON, the
 * reason photo as raw bytes, and small properties files for entitlement tier, linked account,
 * graduation flags, tray icon style and mini window visibility. loadState returns an empty
 * PersistedState when the state file is missing or cannot be read or parsed. In the unreadable
 * case it also renames the file aside and sets lastLoadWasUnreadable. save writes a temp file and
 * renames it over state.json. The properties files go through PropertiesFile, and each write
 * replaces the whole file with only the keys passed to it.
 */
package com.ixdetix.desktop.persistence

import com.ixdetix.domain.EntitlementTier
import com.ixdetix.persistence.PersistedState
import com.ixdetix.persistence.PersistedStateJson
import java.io.File
import java.time.Instant

// The desktop repository keeps the whole PersistedState as one JSON document plus the reason photo.
class DesktopAppStateStore(private val baseDirectory: File = defaultAppDataDirectory()) {
    private val stateFile = File(baseDirectory, "state.json")
    private val photoFile = File(baseDirectory, "reason-photo.jpg")
    private val entitlementFile = File(baseDirectory, "dev-entitlement.properties")
    private val accountFile = File(baseDirectory, "account.properties")

    val stateFilePath: String get() = stateFile.absolutePath

    /**
     * Reset at the start of every loadState, so it only describes the latest load.
     */
    var lastLoadWasUnreadable: Boolean = false
        private set

    fun loadState(): PersistedState {
        lastLoadWasUnreadable = false
        // A missing file means nothing has been saved yet, so the result is empty state and the
        // flag stays false.
        if (!stateFile.exists()) return PersistedState()
        val text = try {
            stateFile.readText()
        } catch (e: Exception) {
            // A read error is handled like unreadable content: the file is moved aside and the
            // flag is set, so a later save cannot replace it.
            quarantine()
            lastLoadWasUnreadable = true
            return PersistedState()
        }
        return when (val loaded = PersistedStateJson.load(text)) {
            is PersistedStateJson.Loaded.Ok -> loaded.state
            // When the parser reports the content as absent, the result is empty state and the
            // file is not moved aside.
            PersistedStateJson.Loaded.Absent -> PersistedState()
            PersistedStateJson.Loaded.Unreadable -> {
                // Move the unreadable file aside so a later save cannot overwrite it.
                quarantine()
                lastLoadWasUnreadable = true
                PersistedState()
            }
        }
    }

    private fun quarantine() {
        runCatching {
            // Instant.toString gives ISO-8601 text with colons, and Windows file names reject
            // colons, so each colon becomes a dash.
            val stamp = Instant.now().toString().replace(":", "-")
            // A failed rename goes unreported: the false result is ignored and any exception is
            // swallowed, so the file stays where it was.
            stateFile.renameTo(File(baseDirectory, "${stateFile.name}.unreadable-$stamp"))
        }
    }

    fun save(state: PersistedState) {
        val text = PersistedStateJson.encode(state)
        baseDirectory.mkdirs()
        // The temp file sits in the same directory as state.json, so the rename stays within one
        // file system.
        val tmpFile = File(baseDirectory, "${stateFile.name}.tmp")
        tmpFile.writeText(text)
        // Atomic replace where the file system supports it, so a crash mid-write cannot truncate.
        if (!tmpFile.renameTo(stateFile)) {
            // If the rename fails, state.json is written in place and the leftover temp file is
            // removed.
            stateFile.writeText(text)
            tmpFile.delete()
        }
    }

    /**
     * Returns the raw text on disk, not a re-encoding of the loaded state, and null when no state
     * file exists.
     */
    fun exportableStateText(): String? = stateFile.takeIf { it.exists() }?.readText()

    fun loadPhotoBytes(): ByteArray? = if (photoFile.exists()) photoFile.readBytes() else null

    fun savePhoto(bytes: ByteArray?) {
        baseDirectory.mkdirs()
        if (bytes == null) {
            photoFile.delete()
        } else {
            photoFile.writeBytes(bytes)
        }
    }

    fun loadEntitlementTier(): EntitlementTier =
        try {
            // A missing file or key falls back to the FREE default; an unknown name makes valueOf
            // throw, and that also gives FREE.
            EntitlementTier.valueOf(PropertiesFile.read(entitlementFile, "tier", EntitlementTier.FREE.name)!!)
        } catch (e: IllegalArgumentException) {
            EntitlementTier.FREE
        }

    // The account address this computer signed in with, if any.
    fun loadLinkedAccountEmail(): String? =
        PropertiesFile.read(accountFile, "email")?.takeIf { it.isNotBlank() }

    fun saveLinkedAccountEmail(email: String) {
        PropertiesFile.write(
            accountFile,
            "The Long View, the address this computer signed in with.",
            mapOf("email" to email),
        )
    }

    fun clearLinkedAccountEmail() = PropertiesFile.delete(accountFile)

    // Development-only entitlement switch.
    fun saveEntitlementTier(tier: EntitlementTier) {
        PropertiesFile.write(
            entitlementFile,
            "The Long View, dev-only entitlement switch",
            mapOf("tier" to tier.name),
        )
    }

    /**
     * A computed getter, so each access builds a new File for the same path.
     */
    private val graduationFile: File get() = File(baseDirectory, "graduation.properties")

    fun loadGraduation(): Boolean {
        // Any value other than "true", ignoring case, reads as false.
        return PropertiesFile.read(graduationFile, "hasGraduated", "false").toBoolean()
    }

    fun loadGraduationSeen(): Boolean {
        return PropertiesFile.read(graduationFile, "hasSeenAnnouncement", "false").toBoolean()
    }

    /**
     * Both flags are written together because each write drops any key that is not passed.
     */
    fun saveGraduation(hasGraduated: Boolean, hasSeenAnnouncement: Boolean) {
        PropertiesFile.write(
            graduationFile,
            "The Long View graduation latch",
            mapOf(
                "hasGraduated" to hasGraduated.toString(),
                "hasSeenAnnouncement" to hasSeenAnnouncement.toString()
            )
        )
    }

    private val windowFile: File get() = File(baseDirectory, "desktop-window.properties")
    private val trayFile: File get() = File(baseDirectory, "desktop-tray.properties")

    /**
     * The elvis fallback matches the default passed to read, so the result is never null.
     */
    fun loadTrayIconStyle(): String = PropertiesFile.read(trayFile, "iconStyle", "app") ?: "app"

    fun saveTrayIconStyle(style: String) {
        PropertiesFile.write(trayFile, "The Long View desktop tray", mapOf("iconStyle" to style))
    }

    fun loadMiniWindowVisible(): Boolean {
        return PropertiesFile.read(windowFile, "miniWindowVisible", "false").toBoolean()
    }

    fun saveMiniWindowVisible(isVisible: Boolean) {
        PropertiesFile.write(
            windowFile,
            "The Long View desktop window state",
            mapOf("miniWindowVisible" to isVisible.toString()),
        )
    }

    companion object {
        fun defaultAppDataDirectory(): File {
            // The environment override comes before any OS default, and its path is used exactly
            // as given.
            System.getenv("THE_LONG_VIEW_DESKTOP_DATA_DIR")?.let { return File(it) }
            val home = System.getProperty("user.home")
            val os = System.getProperty("os.name").lowercase()
            // The OS is matched by substring: names containing win come first, then mac; any other
            // OS uses XDG_DATA_HOME or ~/.local/share.
            return when {
                os.contains("win") ->
                    File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "TheLongView")
                os.contains("mac") ->
                    File(home, "Library/Application Support/TheLongView")
                else ->
                    File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "TheLongView")
            }
        }
    }
}
