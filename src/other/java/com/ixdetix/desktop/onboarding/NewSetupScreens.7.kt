/*
 * A composable edits a draft plan length and shows the quit-by date it leads to. It reads
 * draft.customLength once and gives the user three controls: minus and plus steppers, a
 * Days/Weeks/Months picker, and a read-only quit-by line. Each edit first reports an event through
 * track. It then writes a whole new PlanLength back to the draft, with its count passed through
 * clampedCount.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.PlanLength
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

// Compact editor for the plan length: count stepper, unit picker and the quit-by date line.
@Composable
private fun CompactLengthEditor(draft: OnboardingDraft, today: DayKey, track: (String) -> Unit) {
    // The labels and all handlers use this one snapshot, so each handler computes its new value
    // from the length shown when it was composed.
    val len = draft.customLength
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The event is reported on every tap, even when clamping leaves the count unchanged.
            StepDot("-") {
                track("plan.length_adjusted")
                // A throwaway PlanLength holding count minus one exists only to read clampedCount,
                // so a step past the range lands on whatever count clampedCount returns.
                draft.customLength = PlanLength(PlanLength(len.count - 1, len.unit).clampedCount, len.unit)
            }
            // The unit label is the enum name lowercased, unlike the translated picker titles.
            Text(
                "${len.count} ${len.unit.name.lowercase()}",
                color = Theme.textPrimary,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = Theme.displaySerif,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
            )
            StepDot("+") {
                track("plan.length_adjusted")
                // Same clamping as the minus step, applied at the upper end.
                draft.customLength = PlanLength(PlanLength(len.count + 1, len.unit).clampedCount, len.unit)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(Theme.textSecondary.copy(alpha = 0.1f)).padding(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list order sets the left-to-right order of the segments.
            for ((unit, title) in listOf(PlanLength.Unit.DAYS to t("Days"), PlanLength.Unit.WEEKS to t("Weeks"), PlanLength.Unit.MONTHS to t("Months"))) {
                val on = len.unit == unit
                Box(
                    modifier = Modifier.weight(1f).height(30.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (on) Theme.cardBackground else Color.Transparent)
                        .clickable {
                            // Tapping the segment that is already selected does nothing and
                            // reports no event.
                            if (!on) {
                                track("plan.wizard_unit_changed")
                                // The count is kept, but clampedCount is read from a PlanLength
                                // built with the new unit.
                                draft.customLength = PlanLength(PlanLength(len.count, unit).clampedCount, unit)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(title, color = Theme.textPrimary, fontSize = 13.sp) }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(t("Quit by"), color = Theme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // The date comes from len.quitByDay(today), so it follows any change to the count or
            // unit.
            Text(Format.mediumDate(len.quitByDay(today)), color = Theme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
