/*
 * Runs part of the onboarding flow. StayOnPlanScreen keeps its UI state in remembered MutableState
 * holders, moves a phase counter forward on a timer and hands everything to stayOnPlanContent
 * inside a BoxWithConstraints. The private helpers write the user's answers (years smoking, pack
 * price, custom plan length) into the shared OnboardingDraft and report each change through a
 * track callback. The small getters and setters read and write the MutableState holders that the
 * screens own.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.PlanLength
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import kotlinx.coroutines.delay

@Composable
fun StayOnPlanScreen(
    draft: OnboardingDraft,
    name: String,
    photo: ImageBitmap?,
    appIcon: ImageBitmap?,
    alertsOn: Boolean,
    onTurnOn: () -> Unit,
    onContinue: () -> Unit,
    onMaybeLater: () -> Unit,
    alertsDenied: Boolean = false,
    loginSlot: (@Composable () -> Unit)? = {},
) {
    // Remembered so the flag survives recomposition; it is passed to stayOnPlanContent, together
    // with answered.
    val showsSettingsHint = remember { mutableStateOf(false) }
    val answered = remember { mutableStateOf(false) }
    // Steps 0 -> 1 after 1.4 s, then 1 -> 2 after another 2.2 s.
    val phase = remember { mutableStateOf(0) }
    // Keyed on Unit, so the timer starts once when the screen enters composition. If the screen
    // leaves composition first, the coroutine is cancelled during a delay and phase stays where it
    // was.
    LaunchedEffect(Unit) {
        delay(1400)
        setStayOnPlanPhase(phase, 1)
        delay(2200)
        phase.value = 2
    }

    // isBlank also catches names that are only whitespace, so those get the line without a name.
    val reminderLine = if (name.isBlank()) {
        t("How did today go? One tap keeps you on your plan.")
    } else {
        t("%1\$s, how did today go? One tap keeps you on your plan.", name)
    }
    // The target is 1 at phase 1 and also at phase 2, so the banner fades in at 1.4 s and stays
    // visible after the second step.
    val appear = animateFloatAsState(
        if (stayOnPlanPhase(phase) >= 1) 1f else 0f, label = "banner",
    )

    // The BoxWithConstraints scope is passed last so the content can size itself from the space it
    // is given.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        stayOnPlanContent(
            alertsOn,
            onContinue,
            onMaybeLater,
            answered,
            alertsDenied,
            onTurnOn,
            showsSettingsHint,
            draft,
            loginSlot,
            photo,
            phase,
            appear,
            appIcon,
            reminderLine,
            this@BoxWithConstraints
        )
    }
}

/** Stores the picked years and months (0 years and 0 months count as one month)
 *  and schedules a commit of the years answer. */
private fun winnableTimeChanged(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    pendingCommit: MutableState<Answer?>,
    pendingTick: MutableState<Int>,
    y: Int,
    m: Int,
) {
    draft.yearsSmoking = y
    // With y=0 and m=0, extraMonths becomes 1, so the stored total is never zero. With y=0 and
    // m=3, it stays 3.
    draft.extraMonths = if (y == 0 && m == 0) 1 else m
    track("years_smoking")
    pendingCommit.value = Answer.YEARS
    // The counter changes on every call, even when pendingCommit already holds YEARS, so repeated
    // picks still change state.
    pendingTick.value += 1
}

private fun winnableActive(active: MutableState<Answer?>): Answer? = active.value

private fun setWinnableActive(active: MutableState<Answer?>, answer: Answer?) {
    active.value = answer
}

private fun winnablePendingCommit(pendingCommit: MutableState<Answer?>): Answer? = pendingCommit.value

private fun setWinnablePendingCommit(pendingCommit: MutableState<Answer?>, answer: Answer?) {
    pendingCommit.value = answer
}

private fun winnablePendingTick(pendingTick: MutableState<Int>): Int = pendingTick.value

private fun setWinnablePendingTick(pendingTick: MutableState<Int>, value: Int) {
    pendingTick.value = value
}

/** Marks the answer as given and, when [advance] is set, moves on to the next
 *  unanswered question. */
private fun winnableTimeCommit(
    draft: OnboardingDraft,
    active: MutableState<Answer?>,
    a: Answer,
    advance: Boolean = true,
) {
    // SEX sets no flag here; the when lists every Answer, so adding a constant forces a decision.
    when (a) {
        Answer.AGE -> draft.answeredAge = true
        Answer.YEARS -> draft.answeredYears = true
        Answer.SEX -> Unit
    }
    // With advance false the answer is marked but the active question stays the same.
    if (advance) {
        setWinnableActive(active, draft.nextUnanswered())
    }
}

private fun savingsPlanTab(tab: MutableState<PlanTab>): PlanTab = tab.value

private fun setSavingsPlanTab(tab: MutableState<PlanTab>, value: PlanTab) {
    tab.value = value
}

/** Moves the pack price by [delta], never below zero, refreshes the price text
 *  and tracks the first price change once. */
private fun savingsTabNudge(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    priceText: MutableState<String>,
    priceCounted: MutableState<Boolean>,
    delta: Double,
) {
    // A null price counts as 0.0. For example, null with delta -0.5 gives max(0.0, -0.5) = 0.0,
    // and 8.0 with delta 0.25 gives 8.25.
    val next = maxOf(0.0, (draft.pricePerPack ?: 0.0) + delta)
    draft.pricePerPack = next
    priceText.value = Format.priceForEditing(next)
    // priceCounted stays true once set, so "price" is tracked at most once for each holder.
    if (!priceCounted.value) {
        priceCounted.value = true
        track("price")
    }
}

/** Money kept over the walk-down for the draft's smoking habits at the given price. */
private fun savingsTabKept(
    draft: OnboardingDraft,
    price: Double?,
    days: Int?,
    through: Int,
): Double = MoneySaved.walkDownSavings(
    draft.cigarettesPerDay,
    price,
    draft.cigarettesPerPack,
    days,
    through,
)

private fun savingsTabPriceText(priceText: MutableState<String>): String = priceText.value

private fun setSavingsTabPriceText(priceText: MutableState<String>, value: String) {
    priceText.value = value
}

private fun savingsTabPriceCounted(priceCounted: MutableState<Boolean>): Boolean = priceCounted.value

private fun setSavingsTabPriceCounted(priceCounted: MutableState<Boolean>, value: Boolean) {
    priceCounted.value = value
}

/** Sets a custom plan length, clamped to the unit's range. */
private fun compactLengthEditorSet(
    draft: OnboardingDraft,
    track: (String) -> Unit,
    value: Int,
    unit: PlanLength.Unit,
) {
    // coerceIn pins out-of-range values to the unit's range ends. A value below range.first is
    // stored as range.first.
    draft.customLength = PlanLength(
        value.coerceIn(unit.range.first, unit.range.last),
        unit,
    )
    track("custom_length")
}

/**
 * Reads the settings-hint flag that StayOnPlanScreen remembers.
 */
private fun stayOnPlanHintShown(showsSettingsHint: MutableState<Boolean>): Boolean = showsSettingsHint.value
