/*
 * Sends Linux notifications by launching notify-send without waiting for it to finish. The
 * executable path and the extracted icon path are each resolved lazily once, then reused. notify
 * gets the executable, builds the argument vector through arguments, and starts the process.
 */
package com.ixdetix.desktop.reminder

import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import java.io.File

/**
 * Delivers reminders on Linux via the freedesktop `notify-send` CLI, looked up
 * on `PATH`.
 *
 * If `notify-send` isn't available the call silently returns false.
 */
object LinuxNotify {
    private val isLinux = DesktopOs.isLinux

    /**
     * PATH entries are checked in order and the first executable notify-send wins. On other
     * systems this is null, so isAvailable and notify report false.
     */
    private val command: String? by lazy {
        if (!isLinux) return@lazy null
        val path = System.getenv("PATH") ?: ""
        path.split(File.pathSeparator)
            .map { File(it, "notify-send") }
            .firstOrNull { it.canExecute() }
            ?.path
    }

    val isAvailable: Boolean get() = command != null

    /**
     * App icon path handed to `notify-send --icon`. The bundled icon resource is
     * extracted once into the data dir and the absolute path is cached. `null` if
     * the extraction failed — notify-send then just omits the icon.
     */
    private val iconPath: String? by lazy {
        // Any IO error during extraction is caught and turns into null, so a missing icon never
        // stops a notification from being sent.
        runCatching {
            val dest = File(DesktopAppStateStore.defaultAppDataDirectory(), "notification-icon.png")
            // An existing file is reused as it is, so the resource is copied at most once per data
            // directory unless that file is deleted.
            if (!dest.exists()) {
                dest.parentFile?.mkdirs()
                // If the resource is absent, nothing is written and the exists check below yields
                // null.
                LinuxNotify::class.java.getResourceAsStream("/app_icon.png")?.use { input ->
                    dest.outputStream().use { out -> input.copyTo(out) }
                }
            }
            dest.takeIf { it.exists() }?.absolutePath
        }.getOrNull()
    }

    /**
     * Builds the `notify-send` argument vector.
     */
    internal fun arguments(
        exe: String,
        title: String,
        body: String,
        icon: String?,
    ): List<String> = buildList {
        add(exe)
        add("--app-name=The Long View")
        // Without an icon the flag is left out entirely rather than passed empty.
        if (icon != null) add("--icon=$icon")
        // Title and body come last as positional arguments, e.g. [exe, --app-name=The Long View,
        // --icon=/d/notification-icon.png, title, body].
        add(title)
        add(body)
    }

    /**
     * Sends [title] + [body] as a freedesktop notification, with the app icon.
     * Returns true on success (process launched), false on any error.
     */
    fun notify(title: String, body: String): Boolean {
        val exe = command ?: return false
        return runCatching {
            // The list goes straight to the process with no shell in between, so spaces or quotes
            // in the title or body need no escaping.
            ProcessBuilder(arguments(exe, title, body, iconPath))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // True only means the process started; its exit status is never read.
            true
        }.getOrElse { false }
    }
}
