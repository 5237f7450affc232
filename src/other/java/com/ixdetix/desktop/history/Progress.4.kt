/*
 * Lays out parts of the progress screen. The stats column stacks a stats card, a cravings bar and
 * the walk-down plan card. The steps column reports a tapped day by writing its key into a
 * MutableState owned by the caller, which reads it to open that day for editing.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Stats
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.ProfileNameRules

/*
 * Composable sections of the progress screen: the walk-down plan section,
 * the stats and cravings column, and the steps column, along with the small handlers
 * that pick a day for editing.
 */
@Composable
private fun walkDownPlanSection(
    appModel: AppModel,
    planTitle: String,
    openPlan: () -> Unit,
    name: String,
) = WalkDownPlanCard(
        appModel,
        planTitle,
        openPlan,
        ProfileNameRules.possessive(name),
    )

private fun editDayFromPlan(editingDay: MutableState<DayKey?>, key: DayKey) {
    editingDay.value = key
}

@Composable
private fun ColumnScope.statsColumn(
    appModel: AppModel,
    name: String,
    share: () -> Unit,
    onOpenMoney: () -> Unit,
    tapCraving: () -> Unit,
    startCraving: () -> Unit,
    planTitle: String,
    openPlan: () -> Unit,
) {
    ProgressStatsCard(
        appModel = appModel,
        name = name,
        onShare = share,
        onOpenMoney = onOpenMoney,
    )

    // The click lambda is rebuilt only when either callback changes, and it runs tapCraving, logs
    // the event, then startCraving, in that order.
    CravingsBar(
        onClick = remember(tapCraving, startCraving) {
            { tapCraving(); Stats.track("craving_started"); startCraving() }
        },
    )
    // The plan card is labelled with the possessive form of the name.
    WalkDownPlanCard(
        appModel,
        planTitle,
        openPlan,
        ProfileNameRules.possessive(name),
    )
}

private fun editDayFromSteps(editingDay: MutableState<DayKey?>, key: DayKey) {
    editingDay.value = key
}

@Composable
private fun ColumnScope.stepsColumn(
    appModel: AppModel,
    extras: @Composable () -> Unit,
    editingDay: MutableState<DayKey?>,
) {
    // Remembered without keys, the handler keeps the editingDay passed on first composition.
    StepsAndDaysCard(
        appModel,
        remember { { key: DayKey -> editDayFromSteps(editingDay, key) } },
    )
    // Extras render beneath the steps card.
    extras()
}
