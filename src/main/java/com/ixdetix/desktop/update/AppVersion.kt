package com.ixdetix.desktop.update

/**
 * A parsed, comparable desktop version ("3.1.3", "2.0", etc.).
 *
 * Versions may have one to four numeric components. Comparing a shorter version
 * against a longer one treats the missing components as zero, so
 * "2.0" vs "2.0.0.1" compares the way a reader expects.
 */
@JvmInline
value class AppVersion(private val parts: List<Int>) : Comparable<AppVersion> {

    // Missing components are treated as zero, so 2.0 equals 2.0.0.0.
    override fun compareTo(other: AppVersion): Int {
        // The first differing component decides, numerically: 2.10 is newer than 2.9 because 10 >
        // 9.
        val length = maxOf(parts.size, other.parts.size)
        for (index in 0 until length) {
            val a = parts.getOrElse(index) { 0 }
            val b = other.parts.getOrElse(index) { 0 }
            if (a != b) return a.compareTo(b)
        }
        return 0
    }

    override fun toString(): String = parts.joinToString(".")

    companion object {
        /**
         * Parses a dotted numeric version, or returns null if [text] is not a valid
         * one. Accepts one to four numeric components of at most nine digits each;
         * rejects anything else.
         */
        fun parse(text: String): AppVersion? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            val segments = trimmed.split('.')
            // Anything beyond four components, such as 1.2.3.4.5, is rejected.
            if (segments.size > 4) return null
            val numbers = segments.map { segment ->
                if (segment.isEmpty() || segment.length > 9 || segment.any { !it.isDigit() }) {
                    // Because map is inline, this return exits parse itself, not just the lambda.
                    // split keeps empty pieces, so "1..2" and "1." are rejected here.
                    return null
                }
                // The nine-digit cap keeps this within Int range: 999,999,999 is below
                // 2,147,483,647.
                segment.toInt()
            }
            return AppVersion(numbers)
        }
    }
}
