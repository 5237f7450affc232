package com.ixdetix.desktop.today

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.domain.DayKeyService
import com.ixdetix.desktop.RefusingLicenseServer
import java.io.File
import java.util.prefs.Preferences
import kotlin.io.path.createTempDirectory


/**
 * A set-up AppModel on a fresh data dir, tracking since [daysTracked] days ago: in its 3-day trial
 * when [trial], else a free user whose trial ended. The setup draft can be adjusted by [draft].
 */
internal fun setUpModel(daysTracked: Int = 0, trial: Boolean = true, draft: OnboardingDraft.() -> Unit = {}): AppModel {
    val prefs = Preferences.userRoot().node("com/ixdetix/desktop/display")
    prefs.clear()
    // The trial's own record: started now, or four days ago (over).
    prefs.putDouble("trial.startedAt", System.currentTimeMillis() / 1000.0 - if (trial) 0.0 else 4 * 86_400.0)
    val dir = createTempDirectory().toFile()
    val first = AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))
    first.completeSetup(OnboardingDraft().apply { cigarettesPerDay = 20.0; draft() })
    if (daysTracked == 0) return first
    // Move the tracking start back in the saved state, as if set up days ago, and load it again.
    val state = File(dir, "state.json")
    val today = first.todayKey()
    val start = DayKeyService.addingDays(-daysTracked, today)
    state.writeText(state.readText().replace("\"${today.value}\"", "\"${start.value}\""))
    return AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))
}
