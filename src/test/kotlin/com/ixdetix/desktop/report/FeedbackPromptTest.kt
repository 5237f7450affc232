/*
 * Checks the day-14 feedback prompt on its two channels, the push and the in-app popup. State is
 * kept in a Preferences node cleared first. The push is planned once for 11:00 on day 14 and taken
 * only at its exact due time. Showing the popup is recorded, and finishing with SENT ends both
 * channels.
 */
package com.ixdetix.desktop.report

import com.ixdetix.domain.FeedbackStage
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FeedbackPromptTest {
    @Test
    fun theDay14AskIsPushedOnceAndEndsWhenFeedbackIsSent() {
        Preferences.userRoot().node("com/ixdetix/desktop/feedback").clear()
        val now = ZonedDateTime.of(2026, 3, 15, 9, 0, 0, 0, ZoneOffset.UTC)
        // The install time is exactly 14 days before now, which makes the DAY_14 stage due.
        val install = now.minusDays(14).toInstant().toEpochMilli()
        // The push is expected at 11:00 UTC on the same day.
        val at = now.withHour(11)

        assertEquals(at, FeedbackPrompt.planPush(install, notificationsOn = true, now = now)[FeedbackStage.DAY_14])
        // A second planning call returns nothing because the push is already planned.
        assertTrue(FeedbackPrompt.planPush(install, notificationsOn = true, now = now).isEmpty())
        val atMillis = at.toInstant().toEpochMilli()
        assertNull(FeedbackPrompt.takeDuePush(atMillis - 1))
        assertEquals(FeedbackStage.DAY_14, FeedbackPrompt.takeDuePush(atMillis))
        // Taken at its due time, so one millisecond later nothing is left.
        assertNull(FeedbackPrompt.takeDuePush(atMillis + 1))
        // Opening the app a minute after the push is tied back to the DAY_14 stage.
        assertEquals(FeedbackStage.DAY_14, FeedbackPrompt.openFollowsPush(atMillis + 60_000))

        assertEquals(FeedbackStage.DAY_14, FeedbackPrompt.popupDue(install, now))
        // recordShown returns the show count, which is 1 here. After that the popup is no longer
        // due the same day.
        assertEquals(1, FeedbackPrompt.recordShown("day14"))
        assertNull(FeedbackPrompt.popupDue(install, now))
        FeedbackPrompt.finish("day14", FeedbackPrompt.Exit.SENT)
        // After SENT, neither the popup nor a push returns even 31 days later.
        assertNull(FeedbackPrompt.popupDue(install, now.plusDays(31)))
        assertNull(FeedbackPrompt.takeDuePush(now.plusDays(31).toInstant().toEpochMilli()))
    }
}
