package com.ixdetix.desktop.settings

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.lock.WindowsHello
import com.ixdetix.desktop.report.HelpSection
import com.ixdetix.desktop.whatsnew.AllReleasesDialog
import com.ixdetix.format.i18n.t

    @Composable
    private fun AppRows(appModel: AppModel) {
        var appLockOpen = remember { mutableStateOf(false) }
        var languageOpen = remember { mutableStateOf(false) }
        var whatsNewOpen = remember { mutableStateOf(false) }
        var welcome = remember { mutableStateOf(false) }
        // The app lock row is only shown where Windows Hello can be used.
        var lockOnWindows = remember { WindowsHello.isWindows() && WindowsHello.isAvailable() }
        // True when cross-device sync is not allowed.
        var paid = !appModel.capabilities.allowsCrossDeviceSync
        var accountSync = remember(appModel) { appModel::openSync }
        var requiresPremium = !appModel.capabilities.allowsAppLock
        // Read on each recomposition rather than remembered, so the row shows the current lock
        // settings.
        var lockValue = if (AppLockSettings.isEnabled()) t("On") else t("Off")
        var waitingPremium = AppLockSettings.isWaitingForPremium()
        // Capabilities are checked when the row is clicked, not when it is composed, so a later
        // upgrade opens the lock dialog instead of asking again. Keyed on appModel so a new model
        // gets a fresh lambda.
        var lockActivity = remember(appModel) {
            {
                if (appModel.capabilities.allowsAppLock) {
                    appLockOpen.value = true
                } else {
                    appModel.requestUpgrade(feature = "app_lock")
                }
            }
        }
        // Remembered so the same lambda instance is passed on every recomposition.
        var whatsNewActivity = remember { { whatsNewOpen.value = true } }
        var languageActivity = remember { { languageOpen.value = true } }
        var welcomeActivity = remember { { welcome.value = true } }

        HelpSection(
            paid,
            accountSync,
            lockOnWindows,
            requiresPremium,
            lockValue,
            waitingPremium,
            lockActivity,
            whatsNewActivity,
            languageActivity,
            welcomeActivity,
        )

        // Each dialog is composed only while its flag is true. Dismissing clears the flag and
        // removes the dialog.
        if (appLockOpen.value) {
            var container = Theme.background
            AlertDialog(
                onDismissRequest = remember { { appLockOpen.value = false } },
                confirmButton = { appLockConfirmButton(appLockOpen) },
                text = { appLockText(appModel) },
                containerColor = container,
            )
        }
        if (whatsNewOpen.value) {
            AllReleasesDialog(onDismiss = remember { { whatsNewOpen.value = false } })
        }
        if (languageOpen.value) {
            LanguagePickerDialog(onDismiss = remember { { languageOpen.value = false } })
        }
        if (welcome.value) {
            var dismiss = remember { { welcome.value = false } }
            // Turning off the platform default width lets the welcome guide size itself instead of
            // being held to the standard dialog width.
            var options = DialogProperties(usePlatformDefaultWidth = false)
            Dialog(onDismissRequest = dismiss, properties = options) {
                welcomeGuideContent(appModel, welcome)
            }
        }
    }
