/*
 * Turns the main-thread section of a text thread dump into at most ten short Class.Method lines,
 * passing each through CrashContext.clean so ANR snippets share a crash trace's format and
 * character set.
 */
package com.ixdetix.format

/**
 * A sanitized snippet of a thread dump's main-thread block, reduced to the
 * same [CrashContext.clean] top-10 `Class.Method` lines a crash trace carries,
 * never a file path.
 */
object AnrTrace {

    /** `  at java.lang.Object.wait(Native Method)` → group 1 `java.lang.Object.wait`. */
    private val AT = Regex("""^\s+at ([\w.$<>]+)\(""")

    /**
     * `Class.Method` top-10 lines of the main thread, or null if no main-thread
     * block is in [text]. Stops at a blank line or the start of the next
     * thread block.
     */
    fun mainThreadFrames(text: String): String? {
        val lines = text.lineSequence().toList()
        val start = lines.indexOfFirst { it.startsWith("\"main\"") }
        if (start < 0) return null
        val frames = ArrayList<String>()
        for (line in lines.drop(start + 1)) {
            // An empty or blank line directly after the "main" header ends the scan with no
            // frames, so the result is null.
            if (line.isBlank() || line.startsWith("\"")) break
            val m = AT.find(line) ?: continue
            val fq = m.groupValues[1]
            // For java.lang.Object.wait, cls is Object and the frame is Object.wait; a name with
            // no dot leaves cls empty, and the frame is the bare name.
            val cls = fq.substringBeforeLast('.', "").substringAfterLast('.')
            val frame = if (cls.isEmpty()) fq.substringAfterLast('.') else "$cls.${fq.substringAfterLast('.')}"
            CrashContext.clean(frame, 120)?.let { frames.add(it) }
            if (frames.size == 10) break
        }
        return frames.joinToString("\n").ifEmpty { null }
    }
}
