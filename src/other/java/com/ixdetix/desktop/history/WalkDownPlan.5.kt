/*
 * Builds the body of a quit-plan card and a pill that opens the plan. The card stacks a blurb, a
 * chart and a footer row with an optional standing chip and a step counter. The blurb and the
 * chart both take their text from description, which is called twice.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PreviewPill
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.i18n.t

@Composable
private fun walkDownPlanCardContent(appModel: AppModel, plan: QuitPlan, stepList: List<PlanStep>, current: Int, standing: String?) {
    // no fixed height — the card sizes to its content
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The blurb; its last two words are joined by a non-breaking space
        // so the final line never holds a single word.
        val d = description(appModel, plan, stepList, current)
        val lead = d.lastIndexOf(' ')
        Text(
            if (lead > 0) d.replaceRange(lead, lead + 1, "\u00A0") else d,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
            color = Theme.textSecondary, fontSize = 13.sp,
        )
        // The chart receives a fresh, unjoined description rather than d.
        PlanChart(appModel, plan, description(appModel, plan, stepList, current))
        Row(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip appears only when standing is non-null.
            standing?.let { Chip(it, good = true) }
            // current is zero-based, so current 0 with five steps shows "Step 1 of 5".
            Text(t("Step %1\$d of %2\$d", current + 1, stepList.size), color = Theme.textSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
private fun seePlanPill(onOpenPlan: () -> Unit) {
    PreviewPill(t("See your plan"), "see_plan", onOpenPlan)
}
