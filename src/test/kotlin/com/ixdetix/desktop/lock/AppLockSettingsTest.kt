package com.ixdetix.desktop.lock

import com.ixdetix.domain.AppLockRelock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The app lock's own rules on a machine without Windows Hello (Linux). */
class AppLockSettingsTest {
    @Test
    fun lockWaitsForPremiumAndIsDisarmedWhereWindowsHelloIsMissing() {
        AppLockSettings.updateEnabled(true)
        // Premium gone: the lock goes off and waits.
        AppLockSettings.entitlementChanged(allowsAppLock = false)
        assertFalse(AppLockSettings.isEnabled)
        assertTrue(AppLockSettings.isWaitingForPremium)
        // Premium back, but nothing here can authenticate: it stays off and stops waiting.
        AppLockSettings.entitlementChanged(allowsAppLock = true)
        assertFalse(AppLockSettings.isEnabled)
        assertFalse(AppLockSettings.isWaitingForPremium)

        // Relock after focus loss follows the chosen delay.
        AppLockSettings.updateEnabled(true)
        AppLockSettings.updateRelock(AppLockRelock.IMMEDIATELY)
        AppLockSettings.windowLostFocus()
        AppLockSettings.windowGainedFocus()
        assertTrue(AppLockSettings.isLocked)

        // Unlocking finds no Windows Hello: the lock is disarmed and says why.
        val done = CountDownLatch(1)
        AppLockSettings.verify { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertFalse(AppLockSettings.isLocked)
        assertFalse(AppLockSettings.isEnabled)
        assertEquals(AppLockDisarmReason.HelloUnavailable.name, AppLockSettings.disarmedNotice)
        AppLockSettings.clearDisarmedNotice()
    }
}
