package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.CheckInCountdownSettings
import com.ixdetix.desktop.ReplacementCountSettings
import com.ixdetix.desktop.plan.QuitPlanCard
import com.ixdetix.desktop.plan.QuitPrepCard
import com.ixdetix.domain.Habit
import com.ixdetix.domain.Milestone
import com.ixdetix.domain.MilestoneEvaluator
import com.ixdetix.domain.NicotineReplacement
import com.ixdetix.domain.QuitPrep

// Today's check-in cards. On a wide window this column scrolls on its own and centres its cards.
@Composable
private fun TodayColumn(
    appModel: AppModel,
    todayCount: MutableDoubleState,
    newMilestone: MutableState<Milestone?>,
    todayExtras: MutableState<Map<Habit, Double>>,
    todayReplacements: MutableState<Map<NicotineReplacement, Double>>,
    isShowingQuitPlan: MutableState<Boolean>,
    modifier: Modifier,
    isWide: Boolean,
) {
    val columnScroll = rememberScrollState()
    // Only a wide window gets its own scroll; otherwise the modifier passes through unchanged.
    val scrolling =
        if (isWide) modifier.verticalScroll(columnScroll) else modifier
    // Cards stack from the top on a narrow window and are centred vertically on a wide one, with
    // 20 dp between them either way.
    Column(
        modifier = scrolling,
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.Top.takeUnless { isWide } ?: Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        val plan = appModel.visibleQuitPlan
        QuitPlanCard(
            plan,
            appModel.todayKey(),
            todayCount.doubleValue,
            appModel.hasLoggedToday,
            onOpen = { isShowingQuitPlan.value = true },
            !appModel.capabilities.allowsQuitPlan,
        )
        // The prep card shows only when there is a visible plan and QuitPrep.day gives a day for
        // today.
        appModel.visibleQuitPlan?.let { QuitPrep.day(it, appModel.todayKey())?.let { day -> QuitPrepCard(day) } }
        // The note stays until dismissed, which clears the state.
        newMilestone.value?.let { milestone ->
            MilestoneNote(milestone) { newMilestone.value = null }
        }
        // Logging must come before reading lastMilestones, and clearing them afterwards stops a
        // later log from announcing them again. The extras and replacements maps are replaced with
        // new maps, not mutated, so the state sees each change.
        CheckInCard(
            todayCount = todayCount.doubleValue,
            onCountChange = { todayCount.doubleValue = it },
            alreadyLoggedToday = appModel.hasLoggedToday,
            targetOf = { count -> appModel.targetAfterChangingTodayTo(count) },
            onLogToday = {
                appModel.logToday(todayCount.doubleValue, todayExtras.value, todayReplacements.value)
                newMilestone.value = MilestoneEvaluator.mostNotable(appModel.lastMilestones)
                appModel.clearLastMilestones()
            },
            isPlanTarget = appModel.todayCountIsPlanTarget,
            target = appModel.todayQuitTarget() ?: 0.0,
            reminderTime = appModel.settings.dailyReminderTime.takeIf { CheckInCountdownSettings.isEnabled },
            extras = todayExtras.value,
            onExtraChange = { habit, value -> todayExtras.value = todayExtras.value + (habit to value) },
            replacements = todayReplacements.value.takeIf { ReplacementCountSettings.isEnabled },
            onReplacementChange = { kind, value ->
                todayReplacements.value = todayReplacements.value + (kind to value)
            },
        )
    }
}
