package com.ixdetix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import java.io.File
import java.util.prefs.Preferences
import kotlin.io.path.createTempDirectory
import kotlin.test.Test

/** The start: Root shows the first setup step on a new data dir and the shell on a set-up one. */
@OptIn(ExperimentalTestApi::class)
class RootTest {

    private fun model(dir: File) = AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))

    @Test
    fun aNewInstallStartsOnSetupAndAFinishedOneOnToday() {
        Preferences.userRoot().node("com/ixdetix/desktop/display").clear()
        val dir = createTempDirectory().toFile()
        runComposeUiTest {
            setContent { Root(model(dir)) }
            onNodeWithText("Why do you want to quit?").assertExists()
        }
        model(dir).apply {
            completeSetup(OnboardingDraft().apply { cigarettesPerDay = 20.0 })
            // As after setup: the offer seen, start at login decided, the first-day tour done.
            markOneTimeOfferSeen()
            LoginItem.update(false)
            dismissFirstDayCard()
        }
        runComposeUiTest {
            setContent { Root(model(dir)) }
            onAllNodesWithText("Today").onFirst().assertIsSelected()
        }
    }
}
