package com.ixdetix.desktop.windows

import com.ixdetix.desktop.CrashFile
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.domain.NotificationPlanningPolicy.SnoozeChoice
import com.ixdetix.format.Format
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Bridge to the bundled **LongViewHelper.exe**, available only on Windows.
 *
 * The helper shows toasts with snooze buttons. Each button click drops a marker file under
 * `requests/` in the data directory; [watchRequests] turns those back into reminder actions.
 */
class WindowsHelper(private val dataDirectory: File) {
    /**
     * Null unless the resources directory property is set, the helper file exists there, and the
     * OS is Windows; every public method checks this first.
     */
    private val exe: File? = System.getProperty("compose.application.resources.dir")
        ?.let { File(it, "LongViewHelper.exe") }
        ?.takeIf { it.isFile && DesktopOs.isWindows }

    val available: Boolean get() = exe != null

    private var appLock: java.nio.channels.FileLock? = null

    /** Takes the app lock and registers the helper. Call once, early in process life. */
    fun start() {
        if (exe == null) return
        runCatching {
            dataDirectory.mkdirs()
            val lock = File(dataDirectory, "app.lock")
            val channel = java.io.RandomAccessFile(lock, "rw").channel
            // Held for the life of the process.
            appLock = channel.tryLock()
        }

        // Registration runs on a daemon thread with a ten-minute limit, so start never blocks on
        // it and the thread never keeps the process alive.
        thread(name = "windows-helper-register", isDaemon = true) {
            run(arrayOf("register"), timeoutSeconds = 600L)
        }
    }

    /** Raises a reminder alert. Returns false when no helper is present so the caller can fall back. */
    fun toast(title: String, body: String, choices: List<SnoozeChoice>): Boolean {
        if (exe == null) return false
        val args = buildList {
            add("toast")
            add(title)
            add(body)
            // Each button is passed as NAME=label.
            choices.forEach { add("${it.name}=${Format.snoozeTitle(it)}") }
        }
        // Launch failure, timeout and any nonzero exit all count as false.
        return run(args.toTypedArray()) == 0
    }

    /**
     * Watches the request folder and feeds button clicks to [onSnooze] / [onOpen] on a background
     * thread. Markers present before the call are processed first, and a click is never acted on
     * twice, because each file is deleted here as it is consumed.
     */
    fun watchRequests(onSnooze: (SnoozeChoice) -> Unit, onOpen: () -> Unit) {
        if (exe == null) return
        val folder = File(dataDirectory, "requests").apply { mkdirs() }
        // Markers already present are drained on the calling thread before watching starts.
        drain(folder, onOpen, onSnooze)
        thread(name = "windows-helper-requests", isDaemon = true) {
            runCatching {
                FileSystems.getDefault().newWatchService().use { watchService ->
                    folder.toPath().register(
                        watchService,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                    )
                    // Markers that arrived between the first drain and registration raise no event.
                    drain(folder, onOpen, onSnooze)
                    while (true) {
                        val key = watchService.take()
                        // Events are discarded and the whole folder is rescanned instead, so
                        // coalesced or overflowed events lose no marker.
                        key.pollEvents()
                        drain(folder, onOpen, onSnooze)
                        // A false reset means the folder can no longer be watched, which ends the
                        // thread.
                        if (!key.reset()) break
                    }
                }
            }.onFailure { CrashFile.record(it, "watching toast requests") }
        }
    }

    private fun run(args: Array<String>, timeoutSeconds: Long = 20L): Int = runCatching {
        val process = ProcessBuilder(listOf(exe!!.absolutePath) + args)
            .redirectErrorStream(true)
            .start()
        // Nothing is ever read from the helper, so its output pipe is closed right away.
        process.inputStream.close()
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroy(); -1
        } else process.exitValue()
    }.getOrDefault(-1)

    private fun drain(folder: File, onOpen: () -> Unit, onSnooze: (SnoozeChoice) -> Unit) {
        // A null listing counts as empty; the oldest markers are handled first.
        val markers = folder.listFiles().orEmpty().sortedBy { it.lastModified() }
        for (marker in markers) {
            // Every marker is removed, recognized or not, so a stale file does not replay.
            marker.delete()
            when (val name = marker.name) {
                "open" -> onOpen()
                else -> if (name.startsWith("snooze-")) {
                    // A marker named snooze-X calls onSnooze only when X equals a choice's name;
                    // any other name is dropped.
                    val choice = SnoozeChoice.entries.find { it.name == name.removePrefix("snooze-") }
                    choice?.let(onSnooze)
                }
            }
        }
    }
}
