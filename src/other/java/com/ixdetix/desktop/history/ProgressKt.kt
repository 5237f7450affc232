/*
 * Builds parts of the progress history screen: a dialog that logs one per-day count for every day
 * in a chosen span through `appModel.backfillRange`, the pill buttons for its count presets, and
 * the screen body that adds cards depending on model state. Open and closed state lives in
 * `MutableState<Boolean>` flags owned by the caller: the body sets the range-sheet flag to true,
 * and the quit-plan host sets its own flag to false on dismiss.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.plan.QuitPlanDialog
import com.ixdetix.desktop.today.HealthTimelineSection

@Composable
private fun RangeLogSheet(appModel: AppModel, onDismiss: () -> Unit) {
    // With no tracking start day, `earliest` falls back to today, so both steppers begin pinned to
    // the same single day.
    val earliest = appModel.trackingStartDay ?: appModel.todayKey()
    val today = appModel.todayKey()
    // The `remember` calls have no keys, so the starting days are captured when the dialog first
    // composes and are not refreshed if `todayKey()` changes while it stays open.
    var from by remember { mutableStateOf(earliest) }
    var through by remember { mutableStateOf(today) }
    var perDay by remember { mutableDoubleStateOf(0.0) }
    val presets = listOf(0.0, 5.0, 10.0, 15.0, 20.0, 30.0)
    // A reversed span shows the warning below and disables the confirm button, which is the only
    // path to `backfillRange`.
    val valid = from <= through
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Theme.background,
        title = { Text("Log a range", fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Mark a stretch — a holiday, a memory gap — with one count for every day in it.",
                    color = Theme.dim,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The step guards keep each bound inside its neighbours: `from` moves back to
                    // `earliest` and forward only to `through`, while `through` moves back only to
                    // `from` and forward to today. When `from` equals `through`, `from`'s next
                    // step and `through`'s previous step do nothing.
                    DayStepField(
                        day = from, earliest = earliest, latest = today,
                        onPrevious = { if (from > earliest) from = from.addingDays(-1) },
                        onNext = { if (from < through) from = from.addingDays(1) },
                        modifier = Modifier.weight(1f)
                    )
                    Text("to")
                    DayStepField(
                        day = through, earliest = earliest, latest = today,
                        onPrevious = { if (through > from) through = through.addingDays(-1) },
                        onNext = { if (through < today) through = through.addingDays(1) },
                        modifier = Modifier.weight(1f)
                    )
                }
                if (!valid) {
                    Text("“From” can’t be after “through”.", color = Theme.warn, style = MaterialTheme.typography.labelSmall)
                }
                Text("Smoked per day", style = MaterialTheme.typography.labelSmall, color = Theme.dim)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    for (p in presets) {
                        RangePresetButton(formatCount(p), perDay == p) { perDay = p }
                    }
                    // "Custom" counts as selected whenever `perDay` is not a preset. Tapping it
                    // from a preset sets 0.5, which is not in the list, so the text field appears.
                    // Tapping it again while already custom changes nothing.
                    RangePresetButton("Custom", perDay !in presets) { if (perDay in presets) perDay = 0.5 }
                }
                if (perDay !in presets) {
                    // Because visibility depends on `perDay !in presets`, typing a value equal to
                    // a preset hides the field and selects that preset. For example, "5" selects
                    // the 5 button, and clearing the text parses to 0.0 and selects 0. Input is
                    // filtered to digits and dots, and text such as "1.2.3" fails to parse and
                    // becomes 0.0.
                    OutlinedTextField(
                        value = if (perDay == 0.0) "" else formatCount(perDay).replace(",", ""),
                        onValueChange = { perDay = it.filter { c -> c.isDigit() || c == '.' }.toDoubleOrNull() ?: 0.0 },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = Theme.textFieldColors()
                    )
                }
            }
        },
        confirmButton = {
            TextButton(enabled = valid, onClick = { appModel.backfillRange(from, through, perDay); onDismiss() }) { Text("Log range") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun RangePresetButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // One shape is used for both the clip and the border, so the fill and the outline line up as a
    // single pill.
    val shape = RoundedCornerShape(Radii.pill)
    Box(
        modifier = Modifier
            .clip(shape)
            .background(if (selected) Theme.accent else Theme.cardAlt)
            .border(StrokeWidth, if (selected) Theme.accent else Theme.hairline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (selected) Theme.background else Theme.ink,
            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Medium)
    }
}

