/*
 * Checks that ReviewPage.handle accepts only messages with its "tlv:" prefix, closes on a close
 * message and keeps only known event data. It also checks that isAllowed admits the page's own URL
 * and rejects another.
 */
package com.ixdetix.desktop.report

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ReviewPageTest {
    @Test
    fun thePageBridgeClosesAndReportsOnlyKnownEvents() {
        val rows = mutableListOf<Map<String, Any>>()
        var closed = 0
        // Each message goes through the same handler, counting closes and collecting tracked rows.
        fun handle(message: String) = ReviewPage.handle(message, close = { closed++ }, source = "tray", track = { _, p -> rows += p })
        handle("tlv:{\"t\":\"close\"}")
        handle("tlv:{\"t\":\"event\",\"action\":\"field_focus\",\"stars\":9,\"with_email\":\"yes\",\"field\":\"phone\"}")
        // An unknown action produces no row.
        handle("tlv:{\"t\":\"event\",\"action\":\"delete_everything\"}")
        // Without the "tlv:" prefix even a close message is ignored, so the count stays at 1.
        handle("{\"t\":\"close\"}")
        assertEquals(1, closed)
        // The one kept row has source added, stars clamped from 9 to 5, and the unknown field
        // "phone" replaced with "other".
        assertEquals(listOf(mapOf<String, Any>("action" to "field_focus", "source" to "tray", "stars" to 5, "with_email" to "yes", "field" to "other")), rows)

        assertTrue(ReviewPage.isAllowed(ReviewPage.currentUrl()))
        assertFalse(ReviewPage.isAllowed("https://elsewhere.example/review"))
    }
}
