/*
 * Checks the sync card for a free install and for an install with a stored entitlement and sync
 * secret. Both tests build AppModel on a temporary directory with RefusingLicenseServer, so
 * licence access comes from what is written to disk beforehand. In the second test the order
 * matters: the licence data and the secret are saved, then the model is built, then the start-up
 * sync is awaited, and only then is the card drawn.
 */
package com.ixdetix.desktop.sync

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.domain.SyncSecret
import com.ixdetix.desktop.RefusingLicenseServer
import com.ixdetix.license.CachedEntitlementSnapshot
import com.ixdetix.sync.SyncStatus
import java.io.File
import java.time.Instant
import java.util.prefs.Preferences
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SyncSectionTest {

    /**
     * All three parts read the same directory, so data written there before this call is what the
     * model starts from.
     */
    private fun model(dir: File) = AppModel(DesktopAppStateStore(dir), RefusingLicenseServer, DesktopLicenseStore(dir))

    @Test
    fun aFreeInstallSeesTheLockedCardAndItAsksForTheUpgrade() = runComposeUiTest {
        // Clears the display preferences node, where setUpModel also writes trial data, so values
        // left by other tests do not change what a free install sees.
        Preferences.userRoot().node("com/ixdetix/desktop/display").clear()
        val free = model(createTempDirectory().toFile())
        setContent { SyncSection(free) }
        onNodeWithTag("sync_turn_on").performClick()
        // For a free install, turning sync on only raises the upgrade prompt flag.
        assertTrue(free.showUpgradePrompt)
    }

    @Test
    fun withSyncThisDevicesRecoveryCodeIsShownOnRequest() = runComposeUiTest {
        val dir = createTempDirectory().toFile()
        // Test-only: a fresh licence answer that grants access.
        DesktopLicenseStore(dir).apply {
            saveRefreshToken("refresh")
            // Written before the model is built, so the model starts from this saved entitlement.
            saveEntitlement(CachedEntitlementSnapshot("active", true, null, null, Instant.now(), true))
        }
        val secret = SyncSecret.generate()
        // Saved before the model is built, so the secret already exists when the model starts
        // syncing.
        DesktopSyncSecretStore().save(secret)
        val model = model(dir)
        // The card is drawn once the start-up sync pass has ended, as Settings shows it.
        waitUntil(timeoutMillis = 5_000) { model.syncStatus != SyncStatus.Syncing }
        setContent { SyncSection(model) }
        onNodeWithTag("sync_now").assertExists()
        onNodeWithTag("recovery_code_show").performClick()
        // The code is derived from the saved secret, so the card must show this device's code; the
        // !! expects the code to be present.
        onNodeWithText(SyncSecret.recoveryCode(secret)!!).assertExists()
        onNodeWithTag("recovery_code_hide").performClick()
        // Hiding removes the code's text from the UI tree, not just from view.
        onNodeWithText(SyncSecret.recoveryCode(secret)!!).assertDoesNotExist()
    }
}
