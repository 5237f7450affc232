/*
 * Renders the walk-down plan as a table. With no plan it shows only a hint. Otherwise it builds
 * the step list, finds which step today falls in, and draws a header, one row per step and a
 * closing quit-day row. The current step index drives each row: it decides whether the row gets an
 * average and which status pill it shows.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

// Step table of the walk-down plan: a header, one row per step, and the quit-day goal row.
@Composable
private fun StepTable(
    appModel: AppModel,
    plan: QuitPlan?,
) {
    // A missing plan shows the hint and returns early, so nothing below ever runs without a plan.
    if (plan == null) {
        Text(
            t("Make a plan on this screen and each step shows up here."),
            color = Theme.textSecondary,
            fontSize = 14.sp,
        )
        return
    }

    // Keyed on plan, the step list is rebuilt only when the plan changes, not on every
    // recomposition.
    val stepList = remember(plan) { steps(plan) }
    // Worked example for the week division below: with three steps, day 15 gives step 2, and day
    // 30 gives 4, which is capped to 2.
    val today = appModel.todayKey()
    // Each step lasts a week; past the last step stays on the last one.
    val current = minOf(plan.elapsedDays(today) / 7, stepList.size - 1)

    Text(
        t("Limit and your daily average"),
        color = Theme.textSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(bottom = 8.dp),
    )
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // These header weights match the weights of the cells in every row below, so the columns
        // line up.
        listOf(t("STEP") to 0.50f, t("LIMIT") to 0.17f, t("AVG") to 0.15f).forEach { (h, w) ->
            Text(
                h,
                modifier = Modifier.weight(w),
                color = Theme.textSecondary,
                fontSize = 11.sp,
                letterSpacing = labelTracking(1.2f),
            )
        }
        Box(modifier = Modifier.weight(0.20f))
    }

    stepList.forEach { step ->
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
        // Only the current and past steps get an average; future steps show "-" in the AVG column.
        val avg =
            if (step.index <= current) averageInStep(appModel, step) else null
        // The second value is handed to Pill: true for Over, false for Next, null otherwise. The
        // current step is checked first, so it reads "Now" even if its average is over the limit.
        val status: Pair<String, Boolean?> =
            when {
                step.index == current -> t("Now") to null
                step.index > current -> t("Next") to false
                // The 0.05 margin means a limit of 3 with an average of 3.04 reads Under, while
                // 3.06 reads Over.
                avg != null && avg > step.limit + 0.05 -> t("Over") to true
                else -> t("Under") to null
            }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stepRange(step), modifier = Modifier.weight(0.50f), color = Theme.textPrimary, fontSize = 14.sp)
            Text(
                step.limit.toString(),
                modifier = Modifier.weight(0.17f),
                color = Theme.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // The average is shown with one decimal in L10n.locale, so the decimal separator
            // follows the app's locale.
            Text(
                avg?.let { "%.1f".format(L10n.locale, it) } ?: "-",
                modifier = Modifier.weight(0.15f),
                color = Theme.textSecondary,
                fontSize = 14.sp,
            )
            Box(modifier = Modifier.weight(0.20f), contentAlignment = Alignment.TopStart) {
                Pill(status.first, status.second)
            }
        }
    }

    HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
    // The closing row is fixed: a limit of 0, no average and a Goal pill, dated by plan.endDay.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            t("Quit day %1\$s", shortDate(plan.endDay)),
            modifier = Modifier.weight(0.50f),
            color = Theme.textPrimary,
            fontSize = 14.sp,
        )
        Text(
            "0",
            modifier = Modifier.weight(0.17f),
            color = Theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Text("-", modifier = Modifier.weight(0.15f), color = Theme.textSecondary, fontSize = 14.sp)
        Box(modifier = Modifier.weight(0.20f), contentAlignment = Alignment.TopStart) {
            Pill(t("Goal"), null)
        }
    }
    HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
    Text(
        t("Scroll inside this box"),
        color = Theme.textSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 0.dp, top = 12.dp),
    )
}
