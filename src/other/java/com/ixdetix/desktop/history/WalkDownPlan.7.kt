package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PreviewPill
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.i18n.t

// Card content of the steps-and-days card: a two-segment switch, then a scrolling area
// of fixed height that shows either the step table or the day list.
@Composable
private fun ColumnScope.stepsAndDaysCardBody(
    areaHeight: Dp,
    shown: ProgressTab,
    isPaid: Boolean,
    tabState: MutableState<ProgressTab>,
    appModel: AppModel,
    plan: QuitPlan,
    onEditDay: (DayKey) -> Unit,
) {
    // Track behind the two segments: full width, clipped to 12 dp rounded corners, tinted with the
    // divider colour at 45% opacity, and padded 4 dp so the segments sit inset from its edge.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Theme.divider.copy(alpha = 0.45f)).padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Enabled only when isPaid, while the day segment is always enabled. Both segments take
        // weight 1f, so they split the row evenly. A tap logs a Stats event first and then writes
        // tabState.
        Segment(
            label = t("Step by step"), selected = shown == ProgressTab.STEP, enabled = isPaid,
            modifier = Modifier.weight(1f), onClick = { Stats.tap("history", "steps_tab"); tabState.value = ProgressTab.STEP },
        )
        // The segment writes tabState but is drawn from the shown parameter, so the caller must
        // pass the new value back in as shown before the selection moves.
        Segment(
            label = t("Every day"), selected = shown == ProgressTab.DAY, enabled = true,
            modifier = Modifier.weight(1f), onClick = { Stats.tap("history", "days_tab"); tabState.value = ProgressTab.DAY },
        )
    }
    // Area height is fixed by areaHeight, so taller content scrolls inside it. The scroll state is
    // remembered at this one call site for both branches.
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp).height(areaHeight).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any value of shown other than STEP falls through to the day list. Only the day list
        // receives isPaid and onEditDay.
        if (shown == ProgressTab.STEP) StepTable(appModel, plan) else DayList(appModel, plan, isPaid, onEditDay)
    }
}

/**
 * Passes a translated label, the "see_plan" key and the callback to PreviewPill unchanged, keeping
 * no state of its own.
 */
@Composable
private fun stepsCardSeePlan(onOpenPlan: () -> Unit) {
    PreviewPill(t("See your plan"), "see_plan", onOpenPlan)
}
