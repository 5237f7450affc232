/*
 * Runs a Compose UI test that renders AppShell for a set-up model and checks that clicking a
 * sidebar item selects it and shows its content, and that clicking Settings moves the selection
 * away.
 */
package com.ixdetix.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.onboarding.OnboardingDraft
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import java.util.prefs.Preferences
import kotlin.io.path.createTempDirectory
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class AppShellTest {

    @Test
    fun theSidebarSwitchesTabsAndOpensSettings() = runComposeUiTest {
        // Clears the Preferences node shared with other tests, so flags they left behind cannot
        // change what the shell shows.
        Preferences.userRoot().node("com/ixdetix/desktop/display").clear()
        val dir = createTempDirectory().toFile()
        val model = AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))
        model.completeSetup(OnboardingDraft().apply { cigarettesPerDay = 20.0 })
        // As after setup: the one-time offer seen, start at login decided and the first-day tour
        // done, so none of them covers the shell.
        model.markOneTimeOfferSeen()
        LoginItem.update(false)
        model.dismissFirstDayCard()
        setContent { AppShell(model) }

        // The tab is clicked and then checked for selection. The heading may appear more than
        // once, so the test only needs at least one match.
        onNodeWithText("Money Saved").performClick()
        onNodeWithText("Money Saved").assertIsSelected()
        onAllNodesWithText("What your habit costs").onFirst().assertExists()
        onNodeWithText("Settings").performClick()
        // Only Money Saved is checked after clicking Settings; the Settings content is confirmed
        // through its "Text size" text.
        onNodeWithText("Money Saved").assertIsNotSelected()
        onAllNodesWithText("Text size").onFirst().assertExists()
    }
}
