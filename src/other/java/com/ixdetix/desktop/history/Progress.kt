/*
 * Builds the progress screen from the app model and keeps its UI flags in remembered Compose
 * state, so changing a flag recomposes the screen. The main layout is handed to
 * BoxWithConstraintsContent inside a themed BoxWithConstraints, along with callbacks that change
 * those flags. The quit plan, day editor and range log sheet are composed only while their flag or
 * day is set.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.LocalStartCraving
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.desktop.rememberShare
import com.ixdetix.desktop.rememberTap
import com.ixdetix.desktop.today.DayEditorSheet
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.i18n.t

@Composable
fun ProgressScreen(appModel: AppModel, onOpenMoney: () -> Unit) {
    val tapCraving = rememberTap("craving")
    // Null means no day editor is shown. A non-null key composes DayEditorSheet for that day, and
    // its dismissal sets the key back to null.
    var editingDay by remember { mutableStateOf<DayKey?>(null) }
    var rangeSheetOpen by remember { mutableStateOf(false) }
    var showingQuitPlan by remember { mutableStateOf(false) }

    val share = rememberShare(appModel)
    val startCraving = LocalStartCraving.current

    // The normalized profile name feeds both the possessive plan title and the screen content.
    val name = ProfileNameRules.normalized(ProfileName.get())
    val daysLogged = appModel.historyDays().size

    // Taps inside the quit plan are attributed to the "plan" area.
    if (showingQuitPlan) {
        CompositionLocalProvider(
            LocalTapArea provides "plan",
        ) { QuitPlanContent(appModel = appModel, onBack = { showingQuitPlan = false }) }
    }

    // The event is logged before the flag is set, so every open request is tracked once.
    val openPlan = {
        Stats.track("feature_opened", mapOf("feature" to "quit_plan"))
        showingQuitPlan = true
    }

    val possessive = ProfileNameRules.possessive(name)
    // If possessive returns null, the generic title is used instead.
    val planTitle = possessive?.let { t("%1\$s Walk Down Plan", it) } ?: t("Your Walk Down Plan")

    // Wrapping this in a composable lambda lets the content compose RangeSheetExtras wherever it
    // places it. Its callback opens the range log sheet.
    val extras: @Composable () -> Unit = { RangeSheetExtras(daysLogged, appModel) { rangeSheetOpen = true } }

    BoxWithConstraints(modifier = Modifier.background(Theme.background)) {
        // Passing this gives the content the BoxWithConstraints scope, so it can read the measured
        // constraints.
        BoxWithConstraintsContent(
            tapCraving,
            startCraving,
            extras,
            appModel,
            name,
            share,
            onOpenMoney,
            planTitle,
            openPlan,
            editingDay,
            this,
        )
    }

    // The editor and the range sheet are drawn outside the screen's BoxWithConstraints.
    editingDay?.let { day -> DayEditorSheet(appModel, day, { editingDay = null }) }
    // The close callback clears the flag, which removes the sheet on the next recomposition.
    if (rangeSheetOpen) RangeLogSheet(appModel) { rangeSheetOpen = false }
}
