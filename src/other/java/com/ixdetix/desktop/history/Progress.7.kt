/*
 * Supplies the save and cancel buttons for a sheet that logs one count over a span of days, plus
 * small setters that write edits into shared state holders. The save button reads those holders
 * only when pressed, so it logs whatever the latest edits left there.
 */
package com.ixdetix.desktop.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.domain.DayKey
import com.ixdetix.format.i18n.t

@Composable
private fun rangeLogSheetSaveButton(
    isRangeValid: Boolean,
    appModel: AppModel,
    onDismiss: () -> Unit,
    count: MutableDoubleState,
    fromDay: MutableState<DayKey>,
    throughDay: MutableState<DayKey>
) {
    PrimaryButton(
        t("Save"),
        enabled = isRangeValid,
        tag = "range_save",
    ) {
        // Logging runs before dismissal, so the sheet closes only after the range has been handed
        // to the model.
        appModel.logRange(count.doubleValue, fromDay.value, throughDay.value)
        onDismiss()
    }
}

@Composable
private fun rangeLogSheetCancelButton(onDismiss: () -> Unit) {
    TextLinkButton(t("Cancel"), onDismiss, tag = "range_cancel")
}
// ─── Helpers ──────────────────────────────────────────────────────────────────

private fun onFromDayChanged(fromDay: MutableState<DayKey>, day: DayKey) { fromDay.value = day }
private fun onThroughDayChanged(throughDay: MutableState<DayKey>, day: DayKey) { throughDay.value = day }
/**
 * Each count setter replaces the value outright, and nothing is clamped here.
 */
private fun onCountChangedA(count: MutableDoubleState, value: Double) { count.doubleValue = value }
private fun onCountChangedB(count: MutableDoubleState, value: Double) { count.doubleValue = value }
