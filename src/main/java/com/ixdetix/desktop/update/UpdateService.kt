package com.ixdetix.desktop.update

import com.ixdetix.desktop.ServerUrl
import java.io.File

/**
 * Reads the update feed and, when a newer build ships, downloads its installer
 * and checks it before handing it to [apply]. Every collaborator is a
 * constructor parameter, so each one can be replaced.
 */
class UpdateService(
    private val feedUrl: String = DEFAULT_FEED_URL,
    private val installed: AppVersion? = InstalledVersion.current,
    private val transport: UpdateTransport = HttpUpdateTransport(),
    private val verifyPublisher: (File, Release) -> UpdateDownload.Refusal? = { file, _ -> WindowsInstaller.verifyPublisher(file) },
    private val launchInstaller: (File) -> Boolean = WindowsInstaller::run,
    private val downloadDirectory: () -> File = { File(System.getProperty("java.io.tmpdir")) },
    private val installerName: (AppVersion) -> String = { "TheLongView-Setup-$it.exe" },
) {
    /** What [prepare] ended with. */
    sealed interface Outcome {
        data object UpToDate : Outcome
        data class Unavailable(val detail: String) : Outcome
        data class Ready(
            val release: Release,
            val version: AppVersion,
            val installer: File,
        ) : Outcome
    }

    /**
     * Reads the feed, and if a newer build ships downloads its installer and
     * checks its hash and its publisher. Blocking; call it off the UI thread.
     */
    fun prepare(): Outcome {
        // Without a known installed version there is nothing to compare against, so it stops
        // before any network call.
        val installed = installed
            ?: return Outcome.Unavailable("this build does not know its own version, so it will not update")
        val body = transport.fetchFeed(feedUrl)
            ?: return Outcome.Unavailable("update feed could not be read")

        return when (val decision = UpdateFeed.decide(body, installed)) {
            is UpdateDecision.Unusable -> Outcome.Unavailable(decision.reason)
            UpdateDecision.UpToDate -> Outcome.UpToDate
            is UpdateDecision.Available -> {
                val installer = File(downloadDirectory(), installerName(decision.version))
                // Clears any file already at this path from an earlier attempt, so the hash and
                // publisher checks only see what this download wrote.
                installer.delete()

                // Only null matters here; the returned count is not used.
                val downloaded = transport.download(decision.release.url, installer)
                if (downloaded == null) {
                    fail(installer, "download failed")
                } else {
                    // The hash is checked before the publisher. Each refusal goes through fail,
                    // which returns non-null and so stops the chain. Ready is reached only when
                    // both checks return null.
                    UpdateDownload.matchesFeed(installer, decision.release.sha256)
                        ?.let { fail(installer, "downloaded file was not the one the feed named: $it") }
                        ?: verifyPublisher(installer, decision.release)
                            ?.let { fail(installer, "downloaded file is not signed by us: $it") }
                        ?: Outcome.Ready(decision.release, decision.version, installer)
                }
            }
        }
    }

    /** Starts the staged installer and returns what the launcher reported. */
    fun apply(ready: Outcome.Ready): Boolean = launchInstaller(ready.installer)

    // Removes the rejected or partial installer so nothing unchecked stays at that path.
    private fun fail(installer: File, detail: String): Outcome.Unavailable {
        installer.delete()
        return Outcome.Unavailable(detail)
    }

    companion object {
        val LINUX_FEED_URL =
            ServerUrl.or("https://updates.example") + "/releases/download/latest/linux.json"

        /**
         * Used whenever forThisMachine finds no AppImage, and by any caller that names no feed.
         */
        val DEFAULT_FEED_URL =
            ServerUrl.or("https://updates.example") + "/releases/download/latest/windows.json"

        /**
         * Built for this machine. When running as an AppImage, uses the Linux feed
         * (which THE_LONG_VIEW_UPDATE_FEED can override) and the Linux installer;
         * otherwise all the defaults.
         */
        fun forThisMachine(): UpdateService =
            if (LinuxInstaller.getAppImage() != null) UpdateService(
                feedUrl = System.getenv("THE_LONG_VIEW_UPDATE_FEED") ?: LINUX_FEED_URL,
                verifyPublisher = LinuxInstaller::verifyPublisher,
                launchInstaller = LinuxInstaller::run,
                installerName = { "The-Long-View-$it-x86_64.AppImage" },
            )
            else UpdateService()
    }
}
