/*
 * Runs a purchase checkout in a helper-process window and watches it until it ends, falling back
 * to the system browser when that path is unavailable or stalls. The helper binary is resolved
 * once when the object is first used. Each `Run` then starts the helper with a signal-file path in
 * its environment and polls it every 150 ms on the IO dispatcher. On each tick it maps a finished
 * process's exit code to a `Result`, derives `phase` from `CheckoutFlow.loadPhase`, and restarts
 * the helper when `reload` has set the shared volatile flag.
 */
package com.ixdetix.desktop.premium

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.PremiumLink
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.domain.CheckoutFlow
import com.ixdetix.format.i18n.t
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Opens checkout in an in-app window run by a separate helper process, falling
 * back to the system browser via [PremiumLink].
 *
 * The helper is looked up in `compose.application.resources.dir`; without that
 * property or the helper file, checkout goes to the browser. Exit contract:
 * 0 paid, 3 closed, 4 no web runtime; anything else also hands off to the browser.
 */
object DesktopCheckout {

    /** The bundled checkout helper, or null when none is shipped or it can't be made executable. */
    internal val helper: File? = run {
        // Only Windows and Linux have a helper name; every other platform makes `helper` null, so
        // every run goes straight to the browser.
        val name = when {
            DesktopOs.isWindows -> "LongViewHelper.exe"
            DesktopOs.isLinux -> "the-long-view-checkout"
            // Other platforms have no helper and check out in the browser.
            else -> return@run null
        }
        val dir = System.getProperty("compose.application.resources.dir") ?: return@run null
        val file = File(dir, name)
        // Only a regular file counts, and even then `runnable` can still yield null.
        if (file.isFile) runnable(file) else null
    }

    /**
     * The bundled binary, guaranteed executable. When it lacks the execute bit,
     * it is copied into the app-data bin dir with executable set. Null when the
     * copy fails or still can't be executed.
     */
    private fun runnable(file: File): File? {
        // An already executable bundled file is used in place, with no copy.
        if (file.canExecute()) return file
        return runCatching {
            val copy = File(DesktopAppStateStore.defaultAppDataDirectory(), "bin/" + file.name)
            // The copy is refreshed only when it is missing, differs in size, or is older than the
            // bundled file. For example, an equal length and a newer timestamp reuse the existing
            // copy across launches.
            if (
                !copy.isFile || copy.length() != file.length() ||
                copy.lastModified() < file.lastModified()
            ) {
                // This creates the bin directory on first use. Any IO failure in this block
                // becomes null through `runCatching`.
                copy.parentFile.mkdirs()
                file.copyTo(copy, overwrite = true)
            }
            // The return value of `setExecutable` is ignored; `canExecute` decides the result
            // instead. The execute bit is set for the owner only.
            copy.setExecutable(true, true)
            if (copy.canExecute()) copy else null
        }.getOrNull()
    }

    /**
     * PAID and CLOSED come from helper exit codes 0 and 3; IN_BROWSER and FAILED come from whether
     * the browser could be opened.
     */
    enum class Result { PAID, CLOSED, IN_BROWSER, FAILED }

    /** One checkout attempt; [reload] restarts the helper window. */
    class Run(
        private val url: String,
        private val context: Map<String, Any> = emptyMap(),
    ) {
        /** Page-load progress, derived on every poll tick; drives the overlay. */
        var phase by mutableStateOf(CheckoutFlow.LoadPhase.LOADING)
            /**
             * Only code in this module can write it; `run` updates it from the poll loop.
             */
            internal set

        /**
         * This is volatile because `reload` may be called from the UI thread while the loop on an
         * IO thread reads and clears the flag.
         */
        @Volatile
        private var reloadRequested = false

        /** Asks the running checkout loop to restart the helper. */
        fun reload() { reloadRequested = true }

        /**
         * When set, the signal file is ignored, so the page never counts as interactive and the
         * phase can only move toward reload or browser.
         */
        private val forceBrowser: Boolean = System.getenv("THE_LONG_VIEW_TEST_FORCE_BROWSER") != null

        private fun track(event: String, vararg extra: Pair<String, Any>) =
            Stats.track(event, context + extra)

        /**
         * This runs on the IO dispatcher because the process calls block. Cancellation surfaces at
         * `delay` and still passes through the `finally`, which kills the helper.
         */
        suspend fun run(): Result = withContext(Dispatchers.IO) {
            // The value is truncated to whole seconds, for example 2999 ms gives 2.
            fun secondsSince(since: Long) =
                ((System.currentTimeMillis() - since) / 1000).toInt()

            val exe = helper ?: run {
                track("checkout_fallback_browser", "reason" to "no_helper")
                return@withContext browser(url, context)
            }
            val opened = System.currentTimeMillis()
            track("checkout_opened", "surface" to "in_app")
            // Signal file handed to the helper; its existence marks the page as interactive.
            val stateFile = File.createTempFile("tlv-checkout", ".signal")
                .apply { delete(); deleteOnExit() }
            var process = start(exe, stateFile) ?: run {
                track("checkout_fallback_browser", "reason" to "helper_start_failed")
                return@withContext browser(url, context)
            }
            var reloadTappedAt: Long? = null
            var loggedLoaded = false
            var loggedOffered = false
            try {
                while (true) {
                    // Each tick handles a pending reload first, then checks for exit, then derives
                    // the phase.
                    delay(150)
                    // The flag is cleared before the restart so one tap restarts once.
                    // `reloadTappedAt` lets `loadPhase` measure time from the latest reload.
                    if (reloadRequested) {
                        reloadRequested = false
                        reloadTappedAt = System.currentTimeMillis()
                        track("checkout_reload_tapped", "seconds" to secondsSince(opened))
                        process.destroyForcibly()
                        // Waiting for the old helper to exit before deleting the signal file
                        // ensures a file left by the killed window cannot mark the new one as
                        // interactive.
                        process.waitFor()
                        stateFile.delete()
                        process = start(exe, stateFile) ?: run {
                            track("checkout_fallback_browser", "reason" to "helper_start_failed")
                            return@withContext browser(url, context)
                        }
                    }
                    // An exit is checked before the phase, so a finished helper returns its
                    // outcome even on a tick where the phase would have switched to browser.
                    if (!process.isAlive) {
                        val code = process.exitValue()
                        // This is whole seconds as a Long for tracking, while the phase below uses
                        // fractional seconds, for example 1500 ms gives 1.5.
                        val seconds = (System.currentTimeMillis() - opened) / 1000
                        return@withContext when (code) {
                            0 -> { track("checkout_closed", "outcome" to "paid", "seconds" to seconds); Result.PAID }
                            3 -> { track("checkout_closed", "outcome" to "cancelled", "seconds" to seconds); Result.CLOSED }
                            else -> {
                                // 4 = no web runtime; any other failure also hands off to the browser.
                                track("checkout_fallback_browser", "reason" to if (code == 4) "no_web_runtime" else "helper_exit_$code", "seconds" to seconds)
                                browser(url, context)
                            }
                        }
                    }
                    val interactive = stateFile.exists() && !forceBrowser
                    val seconds = (System.currentTimeMillis() - opened) / 1000.0
                    val secondsSinceReload =
                        reloadTappedAt?.let { (System.currentTimeMillis() - it) / 1000.0 }
                    val next = CheckoutFlow.loadPhase(seconds, interactive, secondsSinceReload)
                    if (next != phase) phase = next
                    // The two logged flags make each event fire at most once per Run, even though
                    // a phase persists across many ticks. They are not reset on reload.
                    if (next == CheckoutFlow.LoadPhase.LOADED && !loggedLoaded) {
                        loggedLoaded = true
                        track("checkout_page_loaded", "seconds" to secondsSince(opened))
                    }
                    if (next == CheckoutFlow.LoadPhase.RELOAD_OFFERED && !loggedOffered) {
                        loggedOffered = true
                        track("checkout_reload_offered")
                        // When both test environment variables are set, the first reload offer
                        // triggers a reload automatically.
                        if (forceBrowser && System.getenv("THE_LONG_VIEW_TEST_AUTOBUY") != null) reload()
                    }
                    // The BROWSER phase is the load timeout: the helper is killed and checkout
                    // moves to the browser.
                    if (next == CheckoutFlow.LoadPhase.BROWSER) {
                        process.destroyForcibly()
                        track("checkout_fallback_browser", "reason" to "load_timeout", "seconds" to secondsSince(opened))
                        return@withContext browser(url, context)
                    }
                }
                // The loop ends only through returns; this line satisfies the block's type.
                error("unreachable")
            } finally {
                // This runs on every return and on cancellation. It leaves no helper running and
                // no signal file behind.
                if (process.isAlive) process.destroyForcibly()
                stateFile.delete()
            }
        }

        /**
         * The helper receives the mode `checkout`, the URL and the translated window title. Output
         * is discarded so it never fills an unread pipe. Any launch exception yields null.
         */
        private fun start(exe: File, signal: File): Process? = runCatching {
            ProcessBuilder(exe.absolutePath, "checkout", url, t("Checkout"))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .apply {
                    // The helper learns the signal-file path only through this variable.
                    environment()["TLV_CHECKOUT_SIGNAL"] = signal.absolutePath
                    // On Linux, point the helper at the GIO modules and root
                    // certificate bundled in the resources dir, when it is known.
                    if (DesktopOs.isLinux) {
                        val resDir = System.getProperty("compose.application.resources.dir")
                        if (resDir != null) {
                            environment()["GIO_EXTRA_MODULES"] = resDir
                            environment()["TLV_EXTRA_ROOT"] =
                                File(resDir, "digicert-high-assurance-ev-root.pem").absolutePath
                        }
                    }
                }
                .start()
        }.getOrNull()
    }

    /**
     * This records a browser open, or a failed close, with the caller's context, and converts the
     * outcome of `PremiumLink.open` into IN_BROWSER or FAILED.
     */
    private fun browser(url: String, context: Map<String, Any>): Result {
        val ok = PremiumLink.open(url)
        Stats.track(
            if (ok) "checkout_opened" else "checkout_closed",
            context + if (ok) mapOf("surface" to "browser") else mapOf("outcome" to "failed"),
        )
        return if (ok) Result.IN_BROWSER else Result.FAILED
    }
}
