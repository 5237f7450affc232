package com.ixdetix.domain

import com.ixdetix.domain.NotificationPlanningPolicy.SnoozeChoice
import java.time.Instant
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
    private val utc = ZoneId.of("UTC")

    @Test
    fun remindersAndSnooze() {
        val morning = Instant.parse("2024-05-01T08:00:00Z")
        assertEquals(Instant.parse("2024-05-01T09:00:00Z"), NotificationPlanningPolicy.nextReminderFireDate(morning, "09:00", "UTC", false))
        assertEquals(Instant.parse("2024-05-02T09:00:00Z"), NotificationPlanningPolicy.nextReminderFireDate(morning, "09:00", "UTC", true))
        assertNull(NotificationPlanningPolicy.pendingReminderToday(morning, "07:00", "UTC", false))
        assertTrue(SnoozeChoice.THIS_EVENING in NotificationPlanningPolicy.snoozeChoices(morning, "09:00", "UTC", utc))
        assertFalse(SnoozeChoice.THIS_EVENING in NotificationPlanningPolicy.snoozeChoices(morning, "20:00", "UTC", utc))
        assertEquals(Instant.parse("2024-05-01T18:00:00Z"), NotificationPlanningPolicy.snoozeFireDate(SnoozeChoice.THIS_EVENING, morning, "UTC"))
        val night = Instant.parse("2024-05-01T19:00:00Z")
        assertEquals(night.plusSeconds(3600), NotificationPlanningPolicy.snoozeFireDate(SnoozeChoice.THIS_EVENING, night, "UTC"))
        assertNull(NotificationPlanningPolicy.snoozeFireDate(SnoozeChoice.TOMORROW, night, "UTC"))
    }

    @Test
    fun capabilitiesGraceAndTrial() {
        val caps = EntitlementCapabilities.Companion
        assertEquals(caps.premium, caps.capabilities(EntitlementTier.FREE, hasGraduated = true))
        assertEquals(caps.free, caps.capabilities(EntitlementTier.FREE, hasGraduated = false))
        val trial = caps.capabilities(EntitlementTier.FREE, hasGraduated = false, trialActive = true)
        assertTrue(trial.allowsExport)
        assertFalse(trial.allowsCrossDeviceSync)

        val grace = LicensePolicy.OFFLINE_GRACE_WINDOW_SECONDS
        assertTrue(LicensePolicy.grantsAccess(true, grace))
        assertFalse(LicensePolicy.grantsAccess(true, grace + 1))
        assertFalse(LicensePolicy.grantsAccess(true, -1.0))
        assertFalse(LicensePolicy.grantsAccess(true, Double.NaN))
        assertFalse(LicensePolicy.grantsAccess(false, 0.0))

        // Started at midnight UTC: three days on is midnight, so the trial runs to 17:00 that day.
        val end = 3 * 86_400.0 + 17 * 3_600
        assertEquals(end, ReverseTrial.endTime(0.0))
        assertTrue(ReverseTrial.isActive(0.0, end - 1))
        assertFalse(ReverseTrial.isActive(0.0, end))
        assertFalse(ReverseTrial.isActive(null, 1.0))
        assertEquals(ReverseTrial.Notice.ENDED, ReverseTrial.notice(0.0, end, endsTodayShown = false, endedShown = false))
    }

    @Test
    fun csvExportAndNameRules() {
        val ledger = SmokingLedger()
        val at = Instant.parse("2024-05-02T10:15:30.500Z")
        ledger.log(2.0, DayKey("2024-05-02")!!, at)
        ledger.log(0.0, DayKey("2024-05-01")!!, at)
        ledger.addCigarette(at, DayKey("2024-05-03")!!, at)
        assertEquals(
            "Date,Cigarettes,Times\n2024-05-01,0,\n2024-05-02,2,\n2024-05-03,1,2024-05-02T10:15:30Z\n",
            LedgerCsv.generate(ledger),
        )
        assertEquals("\"'=A1,B\"", LedgerCsv.field("=A1,B"))

        assertEquals("Ann Lee", ProfileNameRules.normalized("  Ann \n  Lee "))
        assertEquals("Tracy's", ProfileNameRules.possessive("Tracy"))
        assertEquals("James'", ProfileNameRules.possessive("James'"))
        assertNull(ProfileNameRules.possessive("   "))
        assertEquals(ProfileNameRules.MAX_LENGTH, ProfileNameRules.normalized("x".repeat(60)).length)
        assertEquals(ProfileNameRules.Greeting(ProfileNameRules.DayPart.EVENING, null), ProfileNameRules.greeting(" ", 3))
        assertEquals(ProfileNameRules.ReminderWording.PERSONAL, ProfileNameRules.reminderWording(true, "  "))
    }
}
