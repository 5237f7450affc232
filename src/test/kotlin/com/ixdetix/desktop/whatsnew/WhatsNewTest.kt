/*
 * Checks that the What's New sheet appears when the last seen version is older than the installed
 * one and stays hidden when it is newer. In both cases the installed version is recorded as seen.
 * key(launch) makes the host be created again, the way a new launch would.
 */
package com.ixdetix.desktop.whatsnew

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.update.InstalledVersion
import com.ixdetix.format.WhatsNew
import com.ixdetix.desktop.RefusingLicenseServer
import java.util.prefs.Preferences
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class WhatsNewTest {
    @Test
    fun showsAfterAnUpgradeAndNotAfterADowngrade() = runComposeUiTest {
        Preferences.userRoot().node("com/ixdetix/desktop/display").clear()
        val dir = createTempDirectory().toFile()
        val model = AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))
        model.completeSetup(OnboardingDraft())
        val current = InstalledVersion.current.toString()

        // The test expects the installed version to be newer than 0.9, so the sheet must appear.
        WhatsNewSettings.markSeen("0.9")
        var launch by mutableStateOf(0)
        setContent { key(launch) { WhatsNewSheetHost(model) } }
        onNodeWithText("Version $current").assertExists()
        // Showing the sheet records the installed version as the last one seen.
        assertEquals(current, WhatsNewSettings.lastSeen())
        onNodeWithText("Done").performClick()
        onNodeWithText("Version $current").assertDoesNotExist()

        // A last-seen version newer than the installed one, as after a downgrade.
        WhatsNewSettings.markSeen("99.0")
        launch++
        waitForIdle()
        onNodeWithText("Version $current").assertDoesNotExist()
        // After the downgrade, the last-seen value is set back to the installed version instead of
        // staying at 99.0.
        assertEquals(current, WhatsNewSettings.lastSeen())
    }

    @Test
    fun allReleasesListsTheDesktopReleasesOnEverySystem() = runComposeUiTest {
        setContent { AllReleasesDialog(onDismiss = {}) }
        // Uses the windows list, so the dialog must show those releases whatever system runs the
        // test.
        onNodeWithText("Version ${WhatsNew.releases("windows").first().version}").assertExists()
    }
}
