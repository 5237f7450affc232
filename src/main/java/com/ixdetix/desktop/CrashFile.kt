package com.ixdetix.desktop

import com.ixdetix.desktop.persistence.DesktopAppStateStore
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

/**
 * Appends an error with its context and stack trace to crash.log in the app-data
 * directory, and echoes it to the console. Failures while recording are ignored.
 */
object CrashFile {
    fun record(throwable: Throwable, context: String) {
        // Separate runCatching blocks, so a failed file write still gets echoed to the console.
        runCatching {
            val dir = DesktopAppStateStore.defaultAppDataDirectory().also { it.mkdirs() }
            val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
            // The timestamp is an ISO-8601 UTC instant; each entry ends with a blank line.
            File(dir, "crash.log").appendText("[${Instant.now()}] $context\n$stack\n")
        }
        runCatching {
            System.err.println("[crash] $context")
            throwable.printStackTrace()
        }
    }
}
