/*
 * Checks that the quit plan dialog can stop the running plan and start a new one, and that the new
 * plan persists. The model is set up with a trial and a completed setup so a plan is running.
 * Reopening the dialog is simulated by changing a Compose key. The test ends by loading a second
 * AppModel from the same directory.
 */
package com.ixdetix.desktop.plan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.domain.PlanLength
import com.ixdetix.desktop.RefusingLicenseServer
import java.util.prefs.Preferences
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class QuitPlanDialogTest {
    @Test
    fun theDialogStopsAndStartsAPlan() = runComposeUiTest {
        // The trial flags live in this shared Preferences node, so it is cleared so that
        // startTrial begins from a fresh state.
        Preferences.userRoot().node("com/ixdetix/desktop/display").clear()
        val dir = createTempDirectory().toFile()
        val model = AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))
        // The trial opens the quit plan, which setup then starts.
        model.startTrial()
        model.completeSetup(OnboardingDraft())
        var open by mutableStateOf(0)
        // The key on open recreates the dialog whenever open changes, standing in for closing and
        // reopening it.
        setContent { key(open) { QuitPlanDialog(model) {} } }

        onNodeWithTag("stop_plan").performClick()
        assertNull(model.visibleQuitPlan)

        // The rebuilt dialog must show 9 weeks after one press of "+".
        open++
        onNodeWithText("+").performClick()
        onNodeWithText("9 weeks").assertExists()
        onNodeWithTag("start_plan").performClick()
        // Week lengths are counted in days from today, so the expectation uses the same
        // PlanLength.days call rather than a fixed 63.
        assertEquals(PlanLength(9, PlanLength.Unit.WEEKS).days(model.todayKey()), model.visibleQuitPlan!!.totalDays)
        // The plan persists.
        assertEquals(model.visibleQuitPlan!!.totalDays,
            AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir)).visibleQuitPlan?.totalDays)
    }
}
