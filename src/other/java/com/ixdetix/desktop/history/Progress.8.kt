/*
 * Lays out a sheet for setting one cigarette count on every day in a range, holding no state of
 * its own. The from day, through day and count live in state holders passed in by the caller;
 * every control reads and writes them directly, so the caller sees each change and supplies the
 * resulting isRangeValid on the next recomposition.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.DayField
import com.ixdetix.desktop.QuickSelectChipRow
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.format.i18n.t

// Body of the range log sheet: the explanation, the from and through day fields,
// the validity hint and the count controls.
@Composable
private fun RangeLogSheetContent(
    isRangeValid: Boolean,
    quickValues: List<Double>,
    earliestDay: DayKey,
    latestDay: DayKey,
    fromDayState: MutableState<DayKey>,
    throughDayState: MutableState<DayKey>,
    countState: MutableDoubleState,
) {
    // Delegating with by makes each assignment below write into the caller's holder, which
    // recomposes this sheet with the new value.
    var fromDay by fromDayState
    var throughDay by throughDayState
    var count by countState

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text(
            t("For a run of days you didn’t check in for, like a stretch you stopped logging and came back from. Every day in this range gets set to the same count."),
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both fields share the same earliest and latest bounds, so neither field stops the
            // from day landing after the through day; that case is only reported by the hint
            // below.
            DayField(
                label = t("From"),
                day = fromDay,
                earliest = earliestDay,
                latest = latestDay,
                testTagPrefix = "range_from",
                onDayChange = { fromDay = it },
            )
            DayField(
                label = t("Through"),
                day = throughDay,
                earliest = earliestDay,
                latest = latestDay,
                testTagPrefix = "range_through",
                onDayChange = { throughDay = it },
            )
        }
        // The validity check is done by the caller, so the hint appears only after the changed
        // days have gone back through isRangeValid.
        if (!isRangeValid) {
            Text(
                t("Pick an end date on or after the start date."),
                color = Theme.textSecondary,
                fontSize = 12.sp,
            )
        }
        // The stepper and the chip row write the same count, so picking a chip moves the stepper
        // and stepping changes which chip is selected.
        CigaretteCountStepper(
            count,
            onValueChange = { count = it },
            contentDescription = t("Cigarette count for this range"),
            testTagPrefix = "range_count",
        )
        QuickSelectChipRow(
            values = quickValues,
            selected = count,
            onSelect = { count = it },
        )
    }
}
