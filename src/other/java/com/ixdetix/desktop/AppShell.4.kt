/*
 * Builds the desktop app's main screen and keeps its navigation and popup flags as Compose state.
 * Sidebar clicks change the tab or open Settings and close the first-day tour first. The content
 * area gets getter and setter lambdas for that state, plus composition locals naming the current
 * surface and a craving starter. The tour overlay is composed last so it stacks above everything.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.today.FirstDayTourOverlay
import com.ixdetix.desktop.today.TourModel
import com.ixdetix.desktop.update.UpdateOffer

/**
 * Main screen: sidebar navigation on the left, the selected tab's content on the right,
 * with the first-day tour overlay drawn on top.
 */
@Composable
fun AppShell(
    appModel: AppModel = remember { AppModel() },
    updates: UpdateOffer = UpdateOffer.None,
) {
    // `var … by remember` gives mutable Compose state; `by` delegates get/set to the State.
    var tab by remember { mutableStateOf(Tab.TODAY) }
    // While true the sidebar gets a null selection, so no tab is highlighted, but tab keeps its
    // value.
    var isSettingsOpen by remember { mutableStateOf(false) }
    // Whether the craving capture flow is showing.
    var isShowingCraving by remember { mutableStateOf(false) }
    // Whether the graduation popup is showing.
    var isShowingGraduation by remember { mutableStateOf(false) }
    // The first-day orientation tour model.
    val tour = remember { TourModel(appModel, SettingsStore(appModel.db)) }

    // Box stacks its children, so the overlay composed after the Row draws over it.
    Box {
        Row(Modifier.fillMaxSize().background(Theme.background)) {
            // In onSelect, Settings closes and the tour hears of the tap before tab changes.
            Sidebar(
                selected = tab.takeIf { !isSettingsOpen },
                isSettingsOpen = isSettingsOpen,
                onSelect = {
                    isSettingsOpen = false; // selecting a tab leaves Settings' detail
                    tour.onTabTapped(it) // close the first-day tour on any tab tap
                    tab = it
                },
                onSettings = { tour.close(); isSettingsOpen = true }, // gear → settings detail
            )
            // The content area takes the remaining width and the full height.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // For example, tab TODAY gives "today", and an open Settings gives "settings"
                // whatever the tab.
                val currentSurface = if (isSettingsOpen) "settings" else tab.name.lowercase()
                // Lets the content start the craving capture flow.
                val isStartCraving = remember { { isShowingCraving = true } }
                // Only the content area gets these values, because the sidebar and overlay sit
                // outside this provider.
                CompositionLocalProvider(
                    LocalTapArea provides currentSurface,
                    LocalStartCraving provides isStartCraving,
                ) {
                    // The lambdas read state at call time and write it back, in this order:
                    // settings getter, tab getter, tab setter, settings setter, graduation setter.
                    appShellContent(appModel, updates, tour, { isSettingsOpen }, { tab }, { tab = it }, { isSettingsOpen = it }, { isShowingGraduation = it }) }
            }
        }
        // The first-day orientation tour draws atop the whole shell (sidebar included).
        FirstDayTourOverlay(tour)
    }
}
