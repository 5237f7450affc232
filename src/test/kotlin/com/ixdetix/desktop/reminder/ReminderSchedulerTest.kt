/*
 * Tests the reminder side of the desktop app. The scheduler gets injected time, instant and zone
 * functions, so the test can move the clock by hand. It checks a once-a-day reminder and its
 * snooze. MilestoneFollowUpStore is checked for its 14-day throttle, read from a file in its
 * directory, and for skipping paid users. TrayHeroLines is checked for the lines it returns by
 * lock, setup and widget state.
 */
package com.ixdetix.desktop.reminder

import com.ixdetix.domain.NotificationPlanningPolicy.SnoozeChoice
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReminderSchedulerTest {
    @Test
    fun firesOnceADayAfterItsTimeAndSnoozeMovesIt() {
        val fired = mutableListOf<String>()
        // Wall-clock time and the instant move separately. time decides the daily reminder, and
        // now advances the snooze.
        var time = LocalTime.of(19, 59)
        var now = Instant.parse("2026-03-02T19:59:00Z")
        val scheduler = ReminderScheduler(
            createTempDirectory().toFile(), { title, _ -> fired += title },
            clock = { time }, instant = { now }, zone = { ZoneOffset.UTC },
        )
        // The reminder is set for 20:00 on a day with nothing logged yet.
        val today = ReminderScheduler.Snapshot("20:00", hasLoggedToday = false, dayKey = "2026-03-02")
        // At 19:59 the reminder is not due yet.
        assertFalse(scheduler.tick(today))
        time = LocalTime.of(20, 1)
        assertTrue(scheduler.tick(today))
        // A second tick on the same day does not fire again.
        assertFalse(scheduler.tick(today))

        scheduler.snooze(SnoozeChoice.IN_15_MINUTES)
        now = now.plusSeconds(14 * 60)
        // After 14 of the 15 snooze minutes nothing fires. The extra minute makes it due.
        assertFalse(scheduler.tick(today))
        now = now.plusSeconds(60)
        assertTrue(scheduler.tick(today))
        assertFalse(scheduler.tick(today))
        assertEquals(2, fired.size)

        // A snooze is dropped once the day is logged; the next day fires again.
        scheduler.snooze(SnoozeChoice.IN_15_MINUTES)
        now = now.plusSeconds(3600)
        // Logging the day drops the pending snooze, so even an hour later nothing fires.
        assertFalse(scheduler.tick(today.copy(hasLoggedToday = true)))
        assertFalse(scheduler.tick(today))
        // A new day key makes the daily reminder due again.
        assertTrue(scheduler.tick(today.copy(dayKey = "2026-03-03")))
    }

    @Test
    fun milestoneFollowUpIsThrottledToOnceIn14DaysAndSkippedWhenPaid() {
        val dir = createTempDirectory().toFile()
        // The store's clock runs two days behind the real time.
        val store = MilestoneFollowUpStore(dir, now = { LocalDateTime.now().minusDays(2) })
        store.schedule("first", "20:00", isPaid = false)
        assertEquals("first", store.takeDue(isPaid = false))
        // A taken follow-up is gone, so a second take returns null.
        assertNull(store.takeDue(isPaid = false))

        store.schedule("second", "20:00", isPaid = false)
        // Scheduled inside the 14-day window after the first one, so nothing comes due.
        assertNull(store.takeDue(isPaid = false))

        // 15 days in milliseconds (15 × 86,400,000) before now, stored as the last follow-up so
        // the window has passed.
        val fifteenDaysAgo = System.currentTimeMillis() - 15L * 86_400_000L
        File(dir, "milestone-follow-up-last").writeText(fifteenDaysAgo.toString())
        store.schedule("third", "20:00", isPaid = true)
        // Paid at scheduling time, so there is nothing to take even for an unpaid caller.
        assertNull(store.takeDue(isPaid = false))
        store.schedule("third", "20:00", isPaid = false)
        // Paid at take time, so the unpaid schedule still yields nothing.
        assertNull(store.takeDue(isPaid = true))
        // The stamp is written again so the last case also starts outside the window.
        File(dir, "milestone-follow-up-last").writeText(fifteenDaysAgo.toString())
        store.schedule("fourth", "20:00", isPaid = false)
        assertEquals("fourth", store.takeDue(isPaid = false))
    }

    @Test
    fun trayLinesFollowLockSetupAndTheWidgetGate() {
        // Only the four flags vary. The three numbers stay fixed for every case.
        fun lines(locked: Boolean, onboarded: Boolean, widgets: Boolean, logged: Boolean) =
            TrayHeroLines.compute(locked, onboarded, widgets, 0.0, 1.0, 2.4, logged)
        assertEquals(listOf("The Long View is locked"), lines(locked = true, onboarded = false, widgets = false, logged = false))
        assertEquals(listOf("Finish setup in The Long View app."), lines(locked = false, onboarded = false, widgets = true, logged = false))
        assertEquals(listOf("Your number, right here"), lines(locked = false, onboarded = true, widgets = false, logged = false))
        // Once onboarded with widgets on, the second line reports today's status.
        assertEquals("Today: 2 logged", lines(locked = false, onboarded = true, widgets = true, logged = true)[1])
        assertEquals("Today: Not logged yet", lines(locked = false, onboarded = true, widgets = true, logged = false)[1])
    }
}
