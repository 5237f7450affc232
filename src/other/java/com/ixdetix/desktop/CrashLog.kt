package com.ixdetix.desktop

import com.ixdetix.desktop.persistence.DesktopAppStateStore
import java.io.File
import kotlin.io.appendText

// Persists a failure to crash.log in the app data directory and echoes it to stderr.
// Errors while writing either output are swallowed so recording a crash never throws.
object CrashLog {
    fun record(throwable: Throwable, context: String) {
        runCatching {
            val dir = DesktopAppStateStore.defaultAppDataDirectory()
            dir.mkdirs()
            // Trace is built in memory so one append writes header and trace together.
            val trace = java.io.StringWriter().also { throwable.printStackTrace(java.io.PrintWriter(it)) }.toString()
            File(dir, "crash.log").appendText("[${java.time.Instant.now()}] $context\n$trace\n")
        }
        // Kept separate so stderr still gets the report when writing the file fails.
        runCatching { System.err.println("[CrashLog] $context"); throwable.printStackTrace() }
    }
}
