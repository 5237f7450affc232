/*
 * Builds pieces of the onboarding setup flow: rows for a lazy wheel list, a continue button, a
 * two-tab savings/plan switcher and a winnable-time card above a reason hero. The caller owns the
 * tab and answer state in MutableState holders, and these functions read and write it directly. A
 * tab click writes tabState, which picks which tab body is shown on the next recomposition.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.format.i18n.t

/**
 * This helper is not composable: it only registers one row of height rowH per item in the given
 * lazy list scope, so callers use it while building lazy list content.
 */
private fun <T> WheelItems(
    items: List<T>,
    rowH: Dp,
    label: (T) -> String,
    scope: LazyListScope,
) {
    scope.itemsIndexed(items) { _, item ->
        Box(Modifier.fillMaxWidth().height(rowH), contentAlignment = Alignment.Center) {
            BasicText(label(item))
        }
    }
}

@Composable
private fun ColumnScope.SavingsPlanContinueButton(
    moneyReady: Boolean,
    draft: OnboardingDraft,
    onContinue: () -> Unit,
) {
    // The button is enabled only when moneyReady and draft.choseSetupPlan are both true.
    PrimaryButton(t("Stay on Plan"), enabled = moneyReady && draft.choseSetupPlan, onClick = onContinue)
}

@Composable
private fun ColumnScope.SavingsPlanContent(
    draft: OnboardingDraft,
    moneyReady: Boolean,
    currencyPicker: @Composable (String, (String) -> Unit) -> Unit,
    track: (String) -> Unit,
    today: DayKey,
    tabState: MutableState<PlanTab>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.accent.copy(alpha = 0.1f))
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The remember call is keyed only on track, so the same click lambda is reused across
        // recompositions until track changes.
        val onSavingsClick = remember(track) { {
            track("tab_savings")
            tabState.value = PlanTab.SAVINGS
        } }
        val savingsTitle = t("Savings")
        val savingsOn = tabState.value == PlanTab.SAVINGS
        TabButton(Modifier.weight(1f), savingsTitle, savingsOn, false, onSavingsClick)
        val onPlanClick = remember(track) { {
            track("tab_walk_down_plan")
            tabState.value = PlanTab.PLAN
        } }
        val planTitle = t("Walk Down Plan")
        val planOn = tabState.value == PlanTab.PLAN
        // The fourth argument is true only while money is ready, no setup plan has been chosen and
        // the savings tab is showing. For example, moneyReady true with choseSetupPlan false on
        // SAVINGS gives true, and switching to PLAN turns it false.
        TabButton(
            Modifier.weight(1f), planTitle, planOn,
            moneyReady && !draft.choseSetupPlan && tabState.value == PlanTab.SAVINGS,
            onPlanClick
        )
    }
    // Any tab value other than SAVINGS renders the plan tab.
    if (tabState.value == PlanTab.SAVINGS) {
        SavingsTab(draft, moneyReady, currencyPicker, track)
    } else {
        PlanTab(draft, today, track)
    }
}

@Composable
private fun ColumnScope.WinnableTimeContent(
    draft: OnboardingDraft,
    goalText: String,
    photo: ImageBitmap?,
    track: (String) -> Unit,
    name: String,
    active: MutableState<Answer?>,
    pendingCommit: MutableState<*>,
    pendingTick: MutableState<*>,
) {
    Card(Modifier.fillMaxWidth()) {
        // The card's own scope is passed as the last argument, so the body lays out inside the
        // card.
        WinnableTimeCardBody(
            draft, track, name, active, pendingCommit, pendingTick, this
        )
    }
    val reason = draft.reason
    val time = goalText
    val heroPhoto = photo
    val modifier = Modifier.fillMaxWidth()
    val answer = active.value
    // The hero is tallest while no answer cell is open
    val answerHeight = when (answer) {
        null -> null
        else -> when (answer.ordinal) {
            2 -> 330.dp
            else -> 300.dp
        }
    }
    ReasonTimeHero(
        reason, time, heroPhoto,
        modifier.height(chartHeight(answerHeight ?: 430.dp, 170.dp))
    )
}
