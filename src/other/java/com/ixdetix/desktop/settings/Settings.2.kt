package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.account.DevicesScreen
import com.ixdetix.desktop.account.PasskeysScreen
import com.ixdetix.desktop.update.UpdateOffer

// Enabled by starting the app with -Dthelongview.developerTools=true
private val developerToolsEnabled = System.getProperty("thelongview.developerTools") == "true"

@Composable
fun SettingsScreen(
    appModel: AppModel,
    updates: UpdateOffer,
    onSeeFinish: () -> Unit,
) {
    // Tied to this composition, so coroutines started for account actions are cancelled when the
    // settings screen leaves it.
    val accountScope = rememberCoroutineScope()
    // Remembered flags reset to closed whenever the screen is recomposed from scratch; nothing
    // stops two from being true together.
    var baselineEditOpen by remember { mutableStateOf(false) }
    var countryPickerOpen by remember { mutableStateOf(false) }
    var devicesOpen by remember { mutableStateOf(false) }
    var passkeysOpen by remember { mutableStateOf(false) }
    // Its scope is passed as `this` so the content can read the available size.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        SettingsContent(appModel, onSeeFinish, accountScope, updates,
            { devicesOpen = true }, { passkeysOpen = true }, { baselineEditOpen = true },
            { countryPickerOpen = true }, this)
    }
    // Overlays come after the content, so they draw above it.
    if (baselineEditOpen) {
        BaselineEditSheet(appModel, onDismiss = { baselineEditOpen = false })
    }
    if (passkeysOpen) {
        PasskeysScreen(
            getSessionToken = { appModel.currentSessionToken() },
            userName = System.getProperty("os.name"),
            onClose = { passkeysOpen = false },
        )
    }
    if (devicesOpen) {
        DevicesScreen(
            getSessionToken = { appModel.currentSessionToken() },
            onSignOut = { appModel.signOutOfAccount() },
            onClose = { devicesOpen = false },
        )
    }
    if (countryPickerOpen) {
        CountryPickerDialog(
            currentRegionCode = appModel.settings.lifeTableRegion,
            onPick = { code ->
                appModel.setLifeTableRegion(code)
                appModel.refreshProjection()
                countryPickerOpen = false
            },
            onDismiss = { countryPickerOpen = false },
        )
    }
}
