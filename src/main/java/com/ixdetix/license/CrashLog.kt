package com.ixdetix.license

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** On-device crash buffer + consented crash reporting. */
class CrashLog(private val directory: File) {

    private val awaitingFile get() = File(directory, "crash-awaiting.json")
    private val outboxFile get() = File(directory, "crash-outbox.json")
    private val alwaysFile get() = File(directory, "crash-always-send")

    var alwaysSend: Boolean
        get() = alwaysFile.exists()
        set(value) {
            if (value) alwaysFile.writeText("yes") else alwaysFile.delete()
        }

    /** Crashes captured earlier that still wait for the user's say-so. */
    fun awaiting(): List<ProblemReport> = read(awaitingFile)

    /** Called from the uncaught-exception handler of the dying process: keep the evidence. */
    fun record(report: ProblemReport) {
        // alwaysSend is read live, so flipping it mid-session also takes effect here
        val target = if (alwaysSend) outboxFile else awaitingFile
        // Keeps the newest LIMIT entries: five stored plus one new drops the oldest.
        write(target, (read(target) + report).takeLast(LIMIT))
    }

    /** The user answered the dialog. [always] flips the persistent setting too. */
    fun answer(send: Boolean, always: Boolean = false) {
        if (always) alwaysSend = true
        // Pending crashes join the outbox behind queued ones, and the cap keeps the newest.
        if (send) write(outboxFile, (read(outboxFile) + awaiting()).takeLast(LIMIT))
        awaitingFile.delete()
    }

    /** Sends queued crashes oldest-first and stops at the first failure (the rest waits). */
    fun flush(send: (ProblemReport) -> Boolean = { ReportClient.send(it) }) {
        val queue = read(outboxFile).toMutableList()
        // Rewrites the file after each delivered report, so a crash mid-flush never resends those
        // already sent.
        while (queue.isNotEmpty() && send(queue.first())) {
            queue.removeAt(0)
            write(outboxFile, queue)
        }
    }

    /** Installs the crash handler, chaining whatever was installed before. */
    fun install(platform: String, appVersion: String, device: String) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                record(
                    ProblemReport(
                        kind = ProblemReport.CRASH,
                        platform = platform,
                        appVersion = appVersion,
                        device = device,
                        signature = signature(error),
                        message = error.stackTraceToString().take(5_000),
                    )
                )
            }
            // Runs after recording, and recording failures are swallowed, so the previous handler
            // still runs.
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * A missing or unparsable file reads as an empty list.
     */
    private fun read(file: File): List<ProblemReport> = runCatching {
        json.decodeFromString(ListSerializer(ProblemReport.serializer()), file.readText())
    }.getOrDefault(emptyList())

    private fun write(file: File, reports: List<ProblemReport>) {
        directory.mkdirs()
        // An empty list removes the file rather than storing an empty array.
        if (reports.isEmpty()) file.delete()
        else file.writeText(json.encodeToString(ListSerializer(ProblemReport.serializer()), reports))
    }

    companion object {
        const val LIMIT = 5

        private val json = Json { ignoreUnknownKeys = true }

        /** Root-cause class and first message line plus its top app frames. */
        fun signature(error: Throwable): String {
            // Walks the cause chain to its end, stopping on a null cause or one that points back
            // to itself.
            val root = generateSequence(error) { it.cause.takeIf { cause -> cause !== it } }.last()
            val frames = root.stackTrace
                .filter { it.className.startsWith("com.ixdetix") }
                .ifEmpty { root.stackTrace.toList() }
                .take(4)
                .joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
            val head = root.javaClass.simpleName + (root.message?.lineSequence()?.firstOrNull()?.take(160)?.let { ": $it" } ?: "")
            return (if (frames.isEmpty()) head else "$head; $frames").take(500)
        }
    }
}
