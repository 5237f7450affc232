/*
 * Builds the desktop app's top-level layout: a content area stacked above a tab row. The content
 * shows either Settings or the screen for the selected tab. Navigation state lives in remembered
 * Compose state, and screens get callbacks that change the tab or the Settings flag directly.
 * Choosing a tab from the row also closes the tour and leaves Settings. A craving-sheet flag tells
 * FeedbackPrompt when another sheet is open.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.history.ProgressScreen
import com.ixdetix.desktop.money.MoneyScreen
import com.ixdetix.desktop.report.FeedbackPrompt
import com.ixdetix.desktop.settings.SettingsScreen
import com.ixdetix.desktop.today.CravingsScreen
import com.ixdetix.desktop.today.TodayScreen
import com.ixdetix.desktop.today.TourCraving
import com.ixdetix.desktop.today.TourModel
import com.ixdetix.desktop.update.UpdateOffer
import com.ixdetix.domain.ReverseTrial

@Composable
fun AppShell(appModel: AppModel) {
    var tab by remember { mutableStateOf(Tab.TODAY) }
    var isSettingsOpen by remember { mutableStateOf(false) }
    var isShowingGraduation by remember { mutableStateOf(false) }
    var trialNoticeShowing by remember { mutableStateOf(false) }
    var trialNotice by remember { mutableStateOf<ReverseTrial.Notice?>(null) }
    val updates = remember { UpdateOffer() }
    var wanted by remember { mutableStateOf(false) }
    var isShowingCraving by remember { mutableStateOf(false) }

    DisposableEffect(isShowingCraving) {
        // An open craving sheet keeps the feedback prompt from showing over it
        if (isShowingCraving) {
            FeedbackPrompt.setOtherSheetOpen(true)
        }
        // onDispose sees the value from the run that set the flag, so going from true to false
        // clears it, while a run with false clears nothing.
        onDispose {
            if (isShowingCraving) FeedbackPrompt.setOtherSheetOpen(false)
        }
    }

    // One tour model is shared by selectTab, which closes it, and the Cravings branch, which reads
    // and clears embedsCraving.
    val tour: TourModel = com.ixdetix.desktop.today.rememberTourModel()

    // Besides hiding the graduation view, this records in appModel that it was seen.
    fun dismissGraduation() {
        isShowingGraduation = false
        appModel.markGraduationSeen()
    }

    // Only the tab row calls this; screen callbacks such as onSeeJourney assign tab directly, so
    // they leave the tour open.
    fun selectTab(selected: Tab) {
        // Switching tabs closes the tour and leaves Settings.
        tour.close()
        tab = selected
        isSettingsOpen = false
    }

    @Composable
    fun AppShellContent() {
        // Settings overrides the tab without changing it, so onBack returns to the same tab.
        if (isSettingsOpen) {
            SettingsScreen(appModel = appModel, updates = updates, onReplayGraduation = { isShowingGraduation = true }, onBack = { isSettingsOpen = false })
        } else when (tab) {
            Tab.TODAY -> TodayScreen(appModel = appModel, onSeeJourney = { tab = Tab.PROGRESS })
            Tab.PROGRESS -> ProgressScreen(appModel = appModel, onSeeDollars = { tab = Tab.MONEY })
            Tab.MONEY -> MoneyScreen(appModel = appModel, onShowSettings = { isSettingsOpen = true })
            // While the tour embeds a craving, the tour's own craving replaces the tab's screen.
            Tab.CRAVINGS -> if (tour.embedsCraving) {
                TourCraving(onTourEnded = { tour.embedsCraving = false }, appModel = appModel)
            } else CravingsScreen(appModel = appModel)
        }
    }

    Row(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.weight(1f)) {
            // The weighted Box takes the height the tab row leaves, keeping the row at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                AppShellContent()
            }
            TabRow(selected = tab, onSelect = ::selectTab)
        }
    }
}
