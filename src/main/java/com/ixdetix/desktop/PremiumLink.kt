package com.ixdetix.desktop

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * The browser handoff for the Premium page. Only https URLs are opened.
 */
object PremiumLink {
    /** The Premium page opened in the browser. */
    const val URL = "https://app.example/premium"

    /**
     * Hand [url] to the operating system to open in the default browser.
     *
     * Returns `true` once a browser has accepted the request, `false` otherwise. Never throws;
     * a non-https URL is refused.
     *
     * Two routes, in order:
     *  1. `java.awt.Desktop`, when it supports browsing.
     *  2. `xdg-open`, on Linux only.
     */
    fun open(url: String): Boolean {
        return try {
            // A malformed string throws here and ends up as false below.
            val target = URI(url)
            // A relative URI has a null scheme, which compares unequal, so it is refused.
            if (!target.scheme.equals("https", ignoreCase = true)) return false

            val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
            val opened = desktop != null &&
                desktop.isSupported(Desktop.Action.BROWSE) &&
                runCatching { desktop.browse(target) }.isSuccess

            // xdg-open runs only when the Desktop route did not open the page.
            opened || xdgOpen(url)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Open [url] through the Linux freedesktop opener.
     *
     * Waits up to three seconds: a zero exit or a still-running opener counts as success; a
     * nonzero exit, a missing binary or any other failure yields `false`.
     */
    private fun xdgOpen(url: String): Boolean {
        if (!DesktopOs.isLinux) return false
        return runCatching {
            val process = ProcessBuilder("xdg-open", url)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // The order matters: exitValue throws while the process is still running, so it is
            // read only after waitFor reports an exit.
            !process.waitFor(3, TimeUnit.SECONDS) || process.exitValue() == 0
        }.getOrDefault(false)
    }
}
