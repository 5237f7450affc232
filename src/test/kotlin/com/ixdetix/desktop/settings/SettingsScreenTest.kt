package com.ixdetix.desktop.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.license.DesktopLicenseStore
import com.ixdetix.desktop.persistence.DesktopAppStateStore
import com.ixdetix.desktop.update.UpdateOffer
import com.ixdetix.license.HttpLicenseSessionTransport
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    private val dir = createTempDirectory("tlv-settings").toFile()
    private fun app() = AppModel(DesktopAppStateStore(dir), HttpLicenseSessionTransport("http://127.0.0.1:9"), DesktopLicenseStore(dir))

    @Test
    fun pricePerPackIsSavedAndComesBack() {
        val app = app()
        runComposeUiTest {
            setContent { SettingsScreen(app, UpdateOffer(), onSeeFinish = {}) }
            val price = onAllNodes(hasSetTextAction()).onFirst()
            price.performTextInput("7.5")
            price.performImeAction()
            waitUntil(5_000) { app.settings.pricePerPack == 7.5 }
        }
        assertEquals(7.5, app().settings.pricePerPack)
    }
}
