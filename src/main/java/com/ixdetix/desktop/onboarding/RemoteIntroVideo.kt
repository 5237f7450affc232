/*
 * Picks the intro video by fetching a remote list over HTTP and choosing the entry for the current
 * OS and default locale, unless a system property points at a local file. Any failure yields null.
 * The bundled poster is loaded separately from the class path.
 */
package com.ixdetix.desktop.onboarding

import com.ixdetix.desktop.ServerUrl
import com.ixdetix.domain.WalkthroughPlatform
import com.ixdetix.domain.WalkthroughVideoEntry
import com.ixdetix.domain.WalkthroughVideoList
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import javafx.scene.image.Image

/**
 * Resolves the intro video entry from the remote video list by the desktop
 * platform and the default locale. Returns null for unsupported platforms,
 * failed requests, or an unparseable list; callers own the fallback.
 *
 * Dev override: `-Dthelongview.testIntroVideo=<path to a local video>` skips the
 * fetch and plays the local file.
 */
object RemoteIntroVideo {
    private val ENDPOINT = ServerUrl.or("https://walkthrough.example") + "/api/walkthrough-videos"

    private fun platform(): WalkthroughPlatform? {
        // For example "Windows 11" matches the first branch, "Mac OS X" the second, and "Linux"
        // gives null.
        val os = (System.getProperty("os.name") ?: "").lowercase()
        return when {
            "win" in os -> WalkthroughPlatform.WINDOWS
            "mac" in os -> WalkthroughPlatform.MAC
            else -> null
        }
    }

    /** The list entry to use, or null when the fetch or parse fails. */
    fun listedEntry(): WalkthroughVideoEntry? {
        // The override is checked before the platform, so it works on any OS.
        System.getProperty("thelongview.testIntroVideo")?.let {
            return WalkthroughVideoEntry(File(it).toURI().toString(), null)
        }
        val platform = platform() ?: return null
        // Any timeout, IO or parse exception becomes null through getOrNull.
        return runCatching {
            val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                // Caps the connect and the read at two seconds each.
                connectTimeout = 2_000
                readTimeout = 2_000
                requestMethod = "GET"
            }
            try {
                // runCatching is inline, so this returns null from listedEntry itself; the finally
                // block still disconnects.
                if (conn.responseCode != 200) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // Matches on the locale's language tag, such as "en-US".
                WalkthroughVideoList.parse(body)
                    .entryFor(platform, Locale.getDefault().toLanguageTag())
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * The poster bundled with this app, or null if it is missing or fails to load.
     */
    fun bundledPoster(): Image? = runCatching {
        // A missing resource gives null through ?., and a failing Image load is caught.
        Thread.currentThread().contextClassLoader.getResourceAsStream("intro_poster_windows.jpg")
            ?.use { Image(it) }
    }.getOrNull()
}
