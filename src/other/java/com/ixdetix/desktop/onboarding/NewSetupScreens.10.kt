/*
 * Thin getters and setters wrap Compose state so the screens read and write phase, answered, hint
 * and appear values through plain calls. Picker callbacks write into the shared OnboardingDraft,
 * report the changed field to track, and queue an Answer in pendingCommit while bumping
 * pendingTick. Label helpers turn picker values into year, month or plain-number text.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.format.i18n.t

// This file holds part of the onboarding screens: small state accessors for the
// stay-on-plan screen and the winnable-time screen, plus the continue button and
// the picker callbacks of the winnable-time screen.
private fun setShowsSettingsHint(showsSettingsHint: MutableState<Boolean>, z: Boolean) {
    showsSettingsHint.value = z
}

private fun getAnswered(answered: MutableState<Boolean>): Boolean = answered.value

private fun setAnswered(answered: MutableState<Boolean>, z: Boolean) {
    answered.value = z
}

private fun getPhase(phase: MutableState<Int>): Int = phase.value

private fun setPhase(phase: MutableState<Int>, i: Int) {
    phase.value = i
}

/**
 * appear is a read-only State, so it has a getter and no setter.
 */
private fun getAppear(appear: State<Float>): Float = appear.value

@Composable
private fun ColumnScope.winnableTimeContinueButton(draft: OnboardingDraft, onContinue: () -> Unit) {
    // Only enabled once every "about you" field has been filled in.
    PrimaryButton(t("Create My Walk Down Plan"), enabled = draft.isAboutYouComplete(), onClick = onContinue)
}

private fun yearsLabel(y: Int) = yearsOnly(y)

/**
 * Both winnable-time callbacks hand the picked value and a stored draft field to
 * winnableTimeChanged, along with the same track and pending state.
 */
private fun winnableTimeExtraMonthsChanged(draft: OnboardingDraft, track: (String) -> Unit, pendingCommit: MutableState<Answer?>, pendingTick: MutableState<Int>, m: Int) =
    winnableTimeChanged(draft, track, pendingCommit, pendingTick, m, draft.extraMonths)

private fun monthsLabel(m: Int) = monthsOnly(m)

private fun winnableTimeYearsSmokingChanged(draft: OnboardingDraft, track: (String) -> Unit, pendingCommit: MutableState<Answer?>, pendingTick: MutableState<Int>, y: Int) =
    winnableTimeChanged(draft, track, pendingCommit, pendingTick, draft.yearsSmoking, y)

/**
 * Plain decimal text with no translation, unlike the year and month labels.
 */
private fun numberLabel(it: Int): String = it.toString()

// Stores the picked age, tracks it and queues the AGE answer for committing.
private fun ageChanged(draft: OnboardingDraft, track: (String) -> Unit, pendingCommit: MutableState<Answer?>, pendingTick: MutableState<Int>, newValue: Int) {
    draft.age = newValue
    track("age")
    setPendingCommit(pendingCommit, Answer.AGE)
    // The tick changes on every call, so a second AGE commit differs even though pendingCommit
    // already holds AGE.
    setPendingTick(pendingTick, getPendingTick(pendingTick) + 1)
}
