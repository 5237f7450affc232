/*
 * Renders a single prompt asking how long the user wants to take, using the theme's primary text
 * colour.
 */
package com.ixdetix.desktop.plan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.PlanLength
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.p
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton

@Composable
internal fun TakeTimePrompt() {
    // The explicit colour and 20 sp size override any surrounding text style.
    Text(text = t("How long do you want to take?"), color = Theme.textPrimary, fontSize = 20.sp)
}

/*
 * Shows a dialog for starting, replacing or stopping a quit plan, with a preview of the schedule
 * being chosen. The chosen length lives in remembered state. Each recomposition turns it into a
 * day count from today and asks the app model for a preview plan. Confirming passes that same day
 * count to startQuitPlan, so the plan started matches the preview on screen. Stopping calls
 * cancelQuitPlan, and both actions then close the dialog through onDismiss.
 */
/**
 * Set up, replace or stop the quit plan. The length starts from the existing plan's length when
 * there is one, otherwise from [PlanLength.DEFAULT].
 */
@Composable
fun QuitPlanDialog(appModel: AppModel, onDismiss: () -> Unit) {
    val existing = appModel.visibleQuitPlan
    val today = appModel.todayKey()
    // remember has no keys, so the starting length is worked out only on first composition, and a
    // later change to the existing plan does not reset the user's choice. A plan's customDays wins
    // over its weeks.
    var length by remember {
        mutableStateOf(
            existing?.let { plan ->
                plan.customDays?.let { PlanLength.of(it, PlanLength.Unit.DAYS) }
                    ?: PlanLength.of(plan.weeks, PlanLength.Unit.WEEKS)
            } ?: PlanLength.DEFAULT,
        )
    }
    // Recomputed on every recomposition, so each length edit updates the preview. A null result
    // hides the preview card.
    val preview = appModel.previewQuitPlan(length.days(today))

    AlertDialog(
        containerColor = Theme.background,
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton(
                text = if (existing != null) t("Replace the plan") else t("Start the plan"),
                tag = if (existing != null) "replace_plan" else "start_plan",
                onClick = {
                    appModel.startQuitPlan(length.days(today))
                    onDismiss()
                },
            )
        },
        dismissButton = { TextLinkButton(t("Cancel"), onClick = onDismiss, tag = "cancel") },
        title = { Text(t("Quit plan")) },
        text = {
            // One scrollable body so the buttons stay reachable when the content runs tall.
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
            // Without a profile, the baseline shown is 0.0.
            Text(
                t("Starting from %1\$s a day, coming down a little at a time until the target is zero.", appModel.limitText(appModel.profile?.leadingBaselinePerDay ?: 0.0)),
                color = Theme.textSecondary,
                fontSize = 13.sp,
            )
            // Say before confirming that a replaced plan restarts from today.
            if (existing != null) {
                Text(
                    t("A replaced plan restarts from today."),
                    color = Theme.warm,
                    fontSize = 12.sp,
                )
            }
            // The editor reports a new length through this callback. Writing it to state
            // recomposes the dialog and rebuilds the preview.
            PlanLengthEditor(length, today) { length = it }
            // Gets today's key again from the model rather than reusing today.
            preview?.let { SchedulePreview(it, appModel.todayKey(), appModel) }
            Text(
                t("You can change or stop the plan whenever you like. A day over the target is fine, and the plan carries on."),
                color = Theme.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
            )
            // The stop link appears only when a plan already exists.
            existing?.let { TextLinkButton(
                t("Stop the plan"),
                onClick = { appModel.cancelQuitPlan(); onDismiss() },
                tag = "stop_plan",
            ) }
            }
        },
    )
}

/**
 * Summarises a plan in three rows: the target on its first day, the target at its midpoint, and
 * its end day.
 */
@Composable
private fun SchedulePreview(plan: QuitPlan, today: DayKey, appModel: AppModel) {
    Card {
        // Labelled Today but shows the target at plan.startDay.
        ScheduleRow(t("Today"), appModel.limitText(plan.target(plan.startDay)))
        HorizontalDivider(color = Theme.divider)
        // Integer division rounds down. A 15-day plan puts halfway 7 days after startDay, and a
        // 1-day plan puts it on startDay itself.
        val halfway = DayKeyService.addingDays(plan.totalDays / 2, plan.startDay)
        // The halfway date's label is worked out relative to today, alongside the target for that
        // day.
        ScheduleRow(t("Halfway, %1\$s", Format.dayLabel(halfway, today)), appModel.limitText(plan.target(halfway)))
        HorizontalDivider(color = Theme.divider)
        // This row shows only the end day's label, with no target value.
        ScheduleRow(t("Quit day"), Format.dayLabel(plan.endDay, today))
    }
}

@Composable
private fun ScheduleRow(label: String, value: String) {
    // One row of the preview with a label on the left and its value on the right.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take the spare width, so the value sits flush against the
        // right edge.
        Text(label, color = Theme.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Edits the plan length: the question, a count stepper, the unit choice and the quit-by date it
 * leads to. Every change goes through [PlanLength.of], so the count stays in the unit's range.
 */
@Composable
fun PlanLengthEditor(length: PlanLength, today: DayKey, onChange: (PlanLength) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TakeTimePrompt()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onChange(PlanLength.of(length.count - 1, length.unit)) }) { Text("\u2212") }
            Text(
                when (length.unit) {
                    PlanLength.Unit.DAYS -> p("%1\$d days", length.count)
                    PlanLength.Unit.WEEKS -> p("%1\$d weeks", length.count)
                    PlanLength.Unit.MONTHS -> p("%1\$d months", length.count)
                },
                color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { onChange(PlanLength.of(length.count + 1, length.unit)) }) { Text("+") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((unit, title) in listOf(PlanLength.Unit.DAYS to t("Days"), PlanLength.Unit.WEEKS to t("Weeks"), PlanLength.Unit.MONTHS to t("Months"))) {
                FilterChip(
                    selected = length.unit == unit,
                    onClick = { if (length.unit != unit) onChange(PlanLength.of(length.count, unit)) },
                    label = { Text(title) },
                )
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Text(t("Quit by"), color = Theme.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(Format.mediumDate(length.quitByDay(today)), color = Theme.textPrimary, fontSize = 13.sp)
        }
    }
}
