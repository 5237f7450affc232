/*
 * Supplies the platform, version and device values that go into problem reports, along with the
 * Store review, share and website actions. recordCrash writes the crash file first, then builds a
 * crash ProblemReport from those same values and records it in a crash log that is created on
 * first use.
 */
package com.ixdetix.desktop.report

import com.ixdetix.desktop.CrashFile
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.PremiumLink
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.update.InstalledVersion
import com.ixdetix.format.i18n.t
import com.ixdetix.license.CrashLog
import com.ixdetix.license.ProblemReport

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.util.Locale

/** Problem reports and crash recording on desktop. */
object DesktopReports {
    // Report platform label; Linux installs report as "Linux".
    const val PLATFORM = "Windows"

    /**
     * Any os.name beginning with "Linux" reports as Linux. Every other system, including macOS,
     * reports as PLATFORM, and so does a missing property.
     */
    val reportPlatform: String
        get() = if ((System.getProperty("os.name") ?: "").startsWith("Linux")) "Linux" else PLATFORM

    /** The installed version, or blank when it is unknown. */
    val appVersion: String
        get() = InstalledVersion.current?.toString().orEmpty()

    /**
     * Joins the name and version with a space and puts the architecture after a comma, e.g.
     * "Windows 11 10.0, amd64".
     */
    val device: String
        get() = "${System.getProperty("os.name")} ${System.getProperty("os.version")}, ${System.getProperty("os.arch")}"

    /**
     * Opens the Microsoft Store review page; when the deep link can't be opened, falls back to the Store web page.
     */
    fun openStoreReview() {
        // Any failure to open the deep link falls back to the web page, for example when Desktop
        // is unsupported or no handler is registered.
        runCatching { Desktop.getDesktop().browse(URI("ms-windows-store://review/?ProductId=YOUR_STORE_PRODUCT_ID")) }
            .onFailure { PremiumLink.open("https://apps.microsoft.com/detail/YOUR_STORE_PRODUCT_ID") }
    }

    /** Copy the share text to the clipboard. */
    fun copyShareText() {
        val text = t("The Long View shows what smoking costs in years of life, and what quitting gives back.") +
            " https://smokefreeyears.example"
        // Clipboard errors are swallowed. The text is set with no owner, so nothing is notified
        // when it is replaced.
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    /** The website URL for the running operating system. */
    val websiteUrl: String
        get() = websiteUrl(DesktopOs.isLinux)

    fun websiteUrl(isLinux: Boolean): String {
        // Example: isLinux false gives "windows", so the URL ends with "?r=app-windows".
        val platform = if (isLinux) "linux" else PLATFORM.lowercase(Locale.ROOT)
        return "https://smokefreeyears.example/?r=app-$platform"
    }

    /** The crash log kept under the app data directory. */
    val crashLog: CrashLog by lazy { CrashLog(File(DesktopAppStateStore.defaultAppDataDirectory(), "reports")) }

    /** Record [error] in the crash file and the crash log; a failure writing the crash log is ignored. */
    fun recordCrash(error: Throwable, context: String) {
        // This call sits outside runCatching, so if it throws, the exception reaches the caller
        // and the crash log is never written.
        CrashFile.record(error, context)
        runCatching {
            // The stack trace is cut to its first 5000 characters. The grouping signature comes
            // from CrashLog.signature.
            crashLog.record(
                ProblemReport(
                    "crash",
                    reportPlatform,
                    appVersion,
                    device,
                    CrashLog.signature(error),
                    error.stackTraceToString().take(5000),
                ),
            )
        }
    }
}
