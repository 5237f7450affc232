/*
 * Tests AppModel against a fresh temp data dir, a licence server that refuses every call and a
 * licence store in the same dir, so each test starts with no saved state. The tests check what
 * setup produces, how the trial decides whether a quit plan is made, what survives a reload, how
 * an unreadable state file is handled, how merged settings apply, and whether sync opens or asks
 * for an upgrade. Two things are shared across tests: the display Preferences node, cleared before
 * each one, and the data dir, which a second model() call reads back.
 */
package com.ixdetix.desktop

import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.domain.EntitlementTier
import com.ixdetix.domain.Habit
import com.ixdetix.format.Format
import com.ixdetix.license.CachedEntitlementSnapshot
import com.ixdetix.persistence.PersistedState
import com.ixdetix.sync.PhotoUpdate
import java.io.File
import java.time.Instant
import java.util.prefs.Preferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppModelTest {
    @TempDir
    lateinit var dir: File


    /**
     * Each call builds a new AppModel on the same dir, so a later call loads whatever an earlier
     * model saved; the reload test relies on this.
     */
    private fun model() = AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))

    @BeforeEach
    fun freshFlags() {
        // Trial, offer and setup-card flags live in one Preferences node shared by every test.
        Preferences.userRoot().node("com/ixdetix/desktop/display").clear()
    }

    @Test
    fun finishingSetupMakesTheProfileAndPlan() {
        // The test expects 3 years plus 6 extra months to come out as 3.5 years (3 + 6 / 12), and
        // the padded reason to be trimmed.
        val draft = OnboardingDraft().apply {
            cigarettesPerDay = 15.0
            yearsSmoking = 3
            extraMonths = 6
            reason = "  For the kids  "
        }
        val model = model()
        // "Maybe later" on the first offer starts the trial, which opens the quit plan.
        model.startTrial()
        // The order matters: the trial is started before setup, and the next test shows that
        // without it no quit plan is made.
        model.completeSetup(draft)

        assertTrue(model.isOnboarded)
        assertEquals(15.0, model.profile!!.baselineCigarettesPerDay)
        assertEquals(3.5, model.profile!!.yearsSmoking)
        assertEquals(draft.planDays(), model.quitPlan!!.totalDays)
        assertEquals("For the kids", model.reasonCaption)
        assertTrue(model.isFinishSetupShowing)
    }

    @Test
    fun withoutTheTrialThePlanWaitsForPremium() {
        val model = model()
        // Without the trial, quitPlan stays null and the draft's plan length waits in
        // pendingQuitPlanDays.
        model.completeSetup(OnboardingDraft())

        assertNull(model.quitPlan)
        assertEquals(OnboardingDraft().planDays(), model.pendingQuitPlanDays)
    }

    @Test
    fun loggingTodayCravingsAndAReload() {
        val model = model()
        model.completeSetup(OnboardingDraft())
        model.logToday(3.0)
        model.recordCraving(resisted = true, trigger = CravingTrigger.entries.first())
        model.recordCraving(resisted = false, trigger = CravingTrigger.entries.first())

        assertTrue(model.hasLoggedToday)
        assertEquals(3.0, model.effectiveTodayCigarettes())
        // The three new cigarettes are stamped as check-in entries.
        assertEquals(3, model.entriesOf(Habit.CIGARETTES, model.todayKey()).size)
        // Only the beaten craving counts.
        assertEquals(1, model.cravingsThisWeek())

        // A second model on the same dir must see the same log, craving count and tracking start
        // day, so all three must be in the saved state.
        val reloaded = model()
        assertTrue(reloaded.isOnboarded)
        assertTrue(reloaded.hasLoggedToday)
        assertEquals(3.0, reloaded.effectiveTodayCigarettes())
        assertEquals(1, reloaded.cravingsThisWeek())
        assertEquals(model.trackingStartDay, reloaded.trackingStartDay)
    }

    @Test
    fun aStateFileThatCannotBeReadIsKeptAside() {
        // A state.json that exists but cannot be read as a file.
        File(dir, "state.json").mkdirs()
        // Because state.json is a directory here, loading fails and the model sets
        // savedDataWasUnreadable. After completeSetup, the dir must hold an entry whose name
        // starts with the state.json.unreadable- prefix; only the prefix is checked.
        val model = model()
        assertTrue(model.savedDataWasUnreadable)
        model.completeSetup(OnboardingDraft())
        assertTrue(dir.list()!!.any { it.startsWith("state.json.unreadable-") })
    }

    @Test
    fun aCurrencyMergedFromAnotherDeviceIsShown() {
        val model = model()
        model.updateCurrency("USD")
        // The local currency is USD, but the merged state carries EUR, and the merged value must
        // reach the shared Format.currencyCode.
        model.applyMergedState(PersistedState(settings = model.settings.copy(currencyCode = "EUR")), false, PhotoUpdate.Unchanged)
        assertEquals("EUR", Format.currencyCode)
    }

    @Test
    fun openSyncFollowsTheEffectiveTier() {
        // Signed in, with a fresh licence answer that grants access; the stored tier stays free.
        DesktopLicenseStore(dir).apply {
            saveRefreshToken("refresh")
            saveEntitlement(CachedEntitlementSnapshot("active", true, null, null, Instant.now(), true))
        }
        val premium = model()
        // The stored tier stays FREE, yet openSync shows sync setup, so openSync must decide from
        // the licence store's answer, not from the stored tier.
        assertEquals(EntitlementTier.FREE, premium.entitlementTier)
        premium.openSync()
        assertTrue(premium.showSyncSetup)
        assertFalse(premium.showUpgradePrompt)

        // The "free" subfolder has no refresh token or entitlement, so openSync must show the
        // upgrade prompt instead of sync setup.
        val free = AppModel(DesktopAppStateStore(File(dir, "free")), RefusingLicenseServer, DesktopLicenseStore(File(dir, "free")))
        free.openSync()
        assertFalse(free.showSyncSetup)
        assertTrue(free.showUpgradePrompt)
    }
}
