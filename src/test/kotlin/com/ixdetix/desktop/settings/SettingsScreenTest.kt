/*
 * Each account or settings test builds an AppModel on a temporary directory and drives the
 * settings screen. It then builds a second AppModel on the same directory to prove the change was
 * saved to disk and not only held in memory. The language test checks LanguagePreference directly
 * and resets it at the end.
 */
package com.ixdetix.desktop.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.performScrollTo
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.desktop.account.TestServer
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.update.UpdateOffer
import com.ixdetix.format.Format
import com.ixdetix.license.AccountSignInOutcome
import com.ixdetix.license.HttpLicenseSessionTransport
import java.net.URI
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

/** Settings cards change what they say and the change is there again on the next start. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @Test
    fun pricePerPackAndReminderTimeAreSavedAndComeBack() = TestServer(mutableMapOf()).use { server ->
        val dir = createTempDirectory("tlv-settings").toFile()
        // A local function, so the same directory can be loaded twice: once for the screen under
        // test and once as the next start.
        fun app() = AppModel(DesktopAppStateStore(dir), HttpLicenseSessionTransport(server.url), DesktopLicenseStore(dir))
        val app = app()
        // Captured before the UI runs, so the later checks can compare against the starting value.
        val reminder = app.settings.dailyReminderTime
        runComposeUiTest {
            setContent { SettingsScreen(app, UpdateOffer(), onSeeFinish = {}) }
            // The money card's first field is the price per pack.
            val price = onAllNodes(hasSetTextAction()).onFirst()
            price.performTextInput("7.5")
            // The IME action commits the typed text, and the poll below waits until the settings
            // hold 7.5.
            price.performImeAction()
            waitUntil(timeoutMillis = 5_000) { app.settings.pricePerPack == 7.5 }

            // The daily reminder: open its picker, flip AM/PM and set it.
            onAllNodesWithText(Format.timeOfDayLabel(reminder)).onFirst().performScrollTo().performClick()
            // The first two characters are read as a 24-hour value. From 12 upward the time is
            // afternoon, so AM is chosen; otherwise PM is chosen, and either way the time moves to
            // the other half of the day. For example, a reminder starting with 21 gives 21 >= 12,
            // so AM is chosen.
            onNodeWithText(if (reminder.take(2).toInt() >= 12) "AM" else "PM").performClick()
            onNodeWithTag("time_set").performClick()
            waitUntil(timeoutMillis = 5_000) { app.settings.dailyReminderTime != reminder }
        }
        val again = app()
        assertEquals(7.5, again.settings.pricePerPack)
        // The flip must have changed the value, and the next line checks that the reloaded value
        // equals the one held in memory.
        assertNotEquals(reminder, again.settings.dailyReminderTime)
        assertEquals(app.settings.dailyReminderTime, again.settings.dailyReminderTime)
    }

    @Test
    fun aConfirmedAccountDeletionSignsOutForGood() = TestServer(mutableMapOf(
        "/api/account/delete" to (200 to """{"subscriptionStillActive":false}"""),
    ), port = URI(ServerUrl.current).port).use { server ->
        val dir = createTempDirectory("tlv-settings").toFile()
        fun app() = AppModel(DesktopAppStateStore(dir), HttpLicenseSessionTransport(server.url), DesktopLicenseStore(dir))
        val app = app()
        // Test-only paid account: the delete link shows to premium users.
        app.adoptAccountSession(AccountSignInOutcome.SignedIn("sess-5", "ref-5", "2099-01-01T00:00:00Z", true, null, "ana@example.com"))
        // Stored here so the reload at the end can check that deleting the account cleared it.
        app.rememberLinkedAccount("ana@example.com")
        runComposeUiTest {
            setContent { SettingsScreen(app, UpdateOffer(), onSeeFinish = {}) }
            onNodeWithText("Delete account").performScrollTo().performClick()
            // The first click opens the confirmation, and this second click confirms the deletion.
            onNodeWithText("Delete my account").performScrollTo().performClick()
            waitUntil(timeoutMillis = 5_000) { !app.isSignedIn }
        }
        // Exactly one delete request is expected, and it must carry the sess-5 token as its
        // bearer.
        assertEquals("sess-5", server.requests("/api/account/delete").single().bearer)
        val again = app()
        // Both checks run on a fresh model from the same directory, so the sign-out and the
        // cleared email must have been saved.
        assertFalse(again.isSignedIn)
        assertNull(again.linkedAccountEmail)
    }

    @Test
    fun theChosenLanguageIsStoredForTheNextStart() {
        runComposeUiTest {
            setContent { LanguagePickerDialog(onDismiss = {}) }
            onNodeWithText("Français").performScrollTo().performClick()
        }
        assertEquals("fr", LanguagePreference.chosen())
        // Sets the choice to null so the stored French choice does not carry into other tests.
        LanguagePreference.choose(null)
    }
}
