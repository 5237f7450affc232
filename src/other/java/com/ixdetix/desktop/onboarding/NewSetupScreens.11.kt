/*
 * Renders the body of an onboarding card that collects years smoking, age and sex, under a name
 * row that only displays the name. Three answer cells share one activeState. Tapping a cell clears
 * any pending commit, passes the answer being left to commitAnswer, then opens the tapped cell's
 * picker below the row. The when block draws the picker for the active answer: two wheels for
 * years and months, one wheel for age, or two sex buttons. Wheel picks go to the on…Picked
 * callbacks along with pendingCommitState and pendingTickState, so those callbacks and the cell
 * taps share one pending-commit state.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Sex
import com.ixdetix.format.i18n.t

/*
 * Body of the winnable-time card, with its answer cells, wheels and sex choices.
 * Members it uses that are declared elsewhere in the file:
 *   private fun AnswerCell(modifier: Modifier, label: String, value: String, active: Boolean, draft: OnboardingDraft? = null, onClick: () -> Unit)
 *   Wheel, CellDivider, sexLabel, commitAnswer, and the wheel callbacks
 *   yearsSmokingLabel, onYearsSmokingPicked, extraMonthsLabel, onExtraMonthsPicked,
 *   ageLabel, onAgePicked.
 */
@Composable
private fun ColumnScope.winnableTimeCardContent(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    name: String,
    activeState: MutableState<Answer?>,
    pendingCommitState: MutableState<Answer?>,
    pendingTickState: MutableState<Int>,
) {
    // One active answer cell at a time; only one picker is on screen.
    var active by activeState
    // Delegated so the cell handlers can clear pendingCommitState directly; the wheel callbacks
    // receive the state object itself instead.
    var pendingCommit by pendingCommitState

    // Name row.
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(t("Name"), fontSize = 12.sp, color = Theme.textSecondary)
        Spacer(Modifier.width(8.dp))
        Text(name, color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
    HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.18f))

    Row(Modifier.fillMaxWidth()) {
        // Shows the literal "years" once the years are answered or while this cell is open, and
        // "--" otherwise. Only this cell passes the draft to AnswerCell.
        AnswerCell(Modifier.weight(1f), t("Years smoking"), if (draft.answeredYears || active == Answer.YEARS) "years" else "--", active == Answer.YEARS, draft) {
            track("open_years_smoking")
            pendingCommit = null
            val leaving = active
            // The last argument is true only when the open cell is tapped again, and in that case
            // this handler does not reassign active. Leaving SEX never calls commitAnswer, because
            // a sex choice is written to the draft at once.
            if (leaving != null && leaving != Answer.SEX) commitAnswer(draft, activeState, leaving, leaving == Answer.YEARS)
            if (leaving != Answer.YEARS) active = Answer.YEARS
        }
        CellDivider()
        AnswerCell(Modifier.weight(1f), t("Age"), if (draft.answeredAge) "${draft.age}" else "--", active == Answer.AGE) {
            track("open_age")
            pendingCommit = null
            val leaving = active
            // Same order as the years cell: clear the pending commit, commit the answer being
            // left, then switch to age unless age is already open.
            if (leaving != null && leaving != Answer.SEX) commitAnswer(draft, activeState, leaving, leaving == Answer.AGE)
            if (leaving != Answer.AGE) active = Answer.AGE
        }
        CellDivider()
        AnswerCell(Modifier.weight(1f), t("Sex"), draft.sex?.let { sexLabel(it) } ?: "--", active == Answer.SEX) {
            track("open_sex")
            pendingCommit = null
            val leaving = active
            // The flag is always false here, and active is set unconditionally, so tapping the
            // open sex cell keeps it open.
            if (leaving != null && leaving != Answer.SEX) commitAnswer(draft, activeState, leaving, false)
            active = Answer.SEX
        }
    }

    when (active) {
        Answer.YEARS -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The years wheel spans 0 to 70 and the months wheel 0 to 11, and each starts at
                // the draft's current value.
                Wheel((0..70).toList(), draft.yearsSmoking, { yearsSmokingLabel(it) }) { onYearsSmokingPicked(draft, track, pendingCommitState, pendingTickState, it) }
            }
            Box(Modifier.width(1.dp).height(96.dp).background(Theme.textSecondary.copy(alpha = 0.25f)))
            Box(Modifier.weight(1f)) {
                Wheel((0..11).toList(), draft.extraMonths, { extraMonthsLabel(it) }) { onExtraMonthsPicked(draft, track, pendingCommitState, pendingTickState, it) }
            }
        }
        // Age picks are limited to 13 through 100 inclusive, starting at draft.age.
        Answer.AGE -> Wheel((13..100).toList(), draft.age, { ageLabel(it) }) { onAgePicked(draft, track, pendingCommitState, pendingTickState, it) }
        Answer.SEX -> Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (s in listOf(Sex.MALE, Sex.FEMALE)) {
                val on = draft.sex == s
                // Tapping writes draft.sex immediately, with no commit step. The full accent fill
                // marks whichever option equals draft.sex, and the other option stays at 10%
                // alpha.
                Box(Modifier.weight(1f).height(72.dp).clip(RoundedCornerShape(16.dp)).background(if (on) Theme.accent else Theme.accent.copy(alpha = 0.1f)).clickable { draft.sex = s; track("sex") }, contentAlignment = Alignment.Center) {
                    Text(sexLabel(s), color = if (on) Theme.onAccent else Theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // No cell is open, so no picker is drawn.
        null -> Unit
    }

    // The 4 dp gap appears only below an open picker, so a closed card ends right at the cell row.
    Spacer(Modifier.height(if (active == null) 0.dp else 4.dp))
}
