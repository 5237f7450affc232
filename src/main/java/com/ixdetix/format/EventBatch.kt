/*
 * Sizes one capture request's batch from a queue of serialized events, counting UTF-8 bytes rather
 * than characters.
 */
package com.ixdetix.format

/**
 * How many queued events fit in one capture request, by entry count and
 * UTF-8 byte size.
 */
object EventBatch {
    const val MAX_EVENTS = 15
    const val MAX_BYTES = 7000
    private const val ENVELOPE = 12

    /** How many leading [events] fit one request: entry cap, byte budget
     *  (envelope + entries + one comma each), and always ≥ 1 so a non-empty
     *  list can drain even when a single event is oversized. */
    fun count(events: List<String>, maxBytes: Int = MAX_BYTES): Int {
        var bytes = ENVELOPE
        var n = 0
        for (event in events) {
            if (n == MAX_EVENTS) break
            val eventSize = event.toByteArray(Charsets.UTF_8).size + if (n > 0) 1 else 0
            // Example with 3,000-byte events: 12 + 3,000 = 3,012, then 6,013, and a third would
            // reach 9,014, so the count is 2.
            if (n > 0 && bytes + eventSize > maxBytes) break
            bytes += eventSize
            n++
        }
        return n
    }
}
