/*
 * Renders GraduationScreen for a freshly set-up model and checks two things: that it shows
 * totalSmokeFreeDays as formatted by Format.days along with the Premium message, and that Close
 * calls the callback passed in.
 */
package com.ixdetix.desktop.graduation

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.format.Format
import com.ixdetix.desktop.RefusingLicenseServer
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class GraduationScreenTest {
    @Test
    fun showsTheTotalsAndCloses() = runComposeUiTest {
        val dir = createTempDirectory().toFile()
        val model = AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))
        model.completeSetup(OnboardingDraft())
        var closed = false
        // The trailing lambda is the close callback that the Close button must call.
        setContent { GraduationScreen(model) { closed = true } }
        // The node's text must equal the Format.days output, so the screen has to use the same
        // formatter for the total.
        onNodeWithText(Format.days(model.totalSmokeFreeDays)).assertExists()
        onNodeWithText("Every Premium feature is now included at no charge, on every device you use.").assertExists()
        onNodeWithText("Close").performClick()
        assertTrue(closed)
    }
}
