/*
 * Draws the "every day" card body: a translated title, then a column of fixed height that scrolls
 * and holds the day list of the plan the app model currently shows, with day edits handed up
 * through the callback.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixdetix.desktop.AppModel
import com.ixdetix.format.i18n.t

// Body of the "every day" card: a title followed by the day list of the visible plan.
@Composable
private fun ColumnScope.DaysCardContent(
    areaHeight: Dp,
    appModel: AppModel,
    isPaid: Boolean,
    onEditDay: (DayKey) -> Unit,
) {
    // The list scrolls inside a fixed-height region.
    CardTitle(t("Every day"))
    // The height is set before verticalScroll, so the scroll area is capped at areaHeight, and the
    // remembered scroll state keeps its position across recompositions.
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp).height(areaHeight).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The plan is read from the model on each recomposition, and isPaid and onEditDay pass
        // through unchanged.
        DayList(appModel = appModel, plan = appModel.visibleQuitPlan, isPaid = isPaid, onEditDay = onEditDay)
    }
}
