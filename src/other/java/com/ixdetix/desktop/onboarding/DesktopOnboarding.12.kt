package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.photo.PhotoPicker
import com.ixdetix.domain.SetupStep
import com.ixdetix.format.TermsAcceptedEvent
import com.ixdetix.license.PlanKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fills the window and lays out [content] against the measured viewport, scaled for large windows.
 */
@Composable
fun ScaledForLargeWindow(content: @Composable () -> Unit) {
    // The BoxWithConstraints scope, which carries the measured maximum width and height, is passed
    // on with content so the layout can size itself against the real window.
    BoxWithConstraints(Modifier.fillMaxSize()) { scaledForLargeWindowLambda0(content, this) }
}

/**
 * Reading a MutableState's value during composition subscribes the caller to it, so the matching
 * write below triggers recomposition of every reader.
 */
private fun readStep(stepState: MutableState<SetupStep>): SetupStep {
    return stepState.value
}

private fun writeStep(stepState: MutableState<SetupStep>, step: SetupStep) {
    stepState.value = step
}

private fun readBuyingKind(buyingKindState: MutableState<PlanKind>): PlanKind {
    return buyingKindState.value
}

private fun writeBuyingKind(buyingKindState: MutableState<PlanKind>, kind: PlanKind) {
    buyingKindState.value = kind
}

private fun readReplaySaveShowing(isShowingReplaySaveState: MutableState<Boolean>): Boolean {
    return isShowingReplaySaveState.value
}

private fun writeReplaySaveShowing(isShowingReplaySaveState: MutableState<Boolean>, z: Boolean) {
    isShowingReplaySaveState.value = z
}

private fun readIntroDone(introDoneState: MutableState<Boolean>): Boolean {
    return introDoneState.value
}

private fun writeIntroDone(introDoneState: MutableState<Boolean>, z: Boolean) {
    introDoneState.value = z
}

/**
 * Every check reads the step before it changes, so the event and the terms handling refer to the
 * step being left. For example, on HEARD the event reports get_started, and a next step of
 * WIN_BACK lands on REMINDERS instead.
 */
private fun advanceCounted(
    replay: Replay?,
    onTermsAccepted: () -> Unit,
    stepState: MutableState<SetupStep>,
    counted: Boolean,
) {
    // With counted false, or during a replay, no button event is sent.
    if (counted && replay == null) {
        // Which walkthrough button was tapped, and on which step.
        Stats.track(
            "button_tapped",
            mapOf(
                "area" to "walkthrough",
                "step" to readStep(stepState).analyticsName(),
                "button" to (if (readStep(stepState) == SetupStep.HEARD) "get_started" else "continue"),
            ),
        )
    }
    // Leaving the WHY step accepts the terms; a replay does not fire the
    // first-action and terms events again.
    if (readStep(stepState) == SetupStep.WHY) {
        if (replay == null) {
            Stats.track("first_action_done")
            Stats.track("terms_accepted", TermsAcceptedEvent.props("setup"))
        }
        // The terms callback runs even during a replay. Only the analytics events are skipped.
        onTermsAccepted()
    }
    // The walkthrough skips WIN_BACK.
    readStep(stepState).next?.let { writeStep(stepState, if (it == SetupStep.WIN_BACK) SetupStep.REMINDERS else it) }
}

internal fun advance(
    replay: Replay?,
    onTermsAccepted: () -> Unit,
    stepState: MutableState<SetupStep>,
) {
    // This public path always counts the tap. Only advanceCounted itself can suppress the button
    // event.
    advanceCounted(replay, onTermsAccepted, stepState, counted = true)
}

internal fun back(
    draft: OnboardingDraft,
    stepState: MutableState<SetupStep>,
) {
    // On ABOUT_YOU with the money page open, the first back closes that page and keeps the step. A
    // second back then moves to the previous step.
    if (readStep(stepState) == SetupStep.ABOUT_YOU && draft.showsMoneyPage) {
        draft.showsMoneyPage = false
        return
    }
    // WIN_BACK is never landed on going backwards either: it maps to PLAN. With no previous step,
    // nothing changes.
    readStep(stepState).previous?.let { writeStep(stepState, if (it == SetupStep.WIN_BACK) SetupStep.PLAN else it) }
}

private fun finish(
    replay: Replay?,
    onFinish: (OnboardingDraft) -> Unit,
    draft: OnboardingDraft,
    isShowingReplaySaveState: MutableState<Boolean>,
) {
    // A replay shows the save confirmation instead of finishing directly.
    if (replay != null) {
        // The draft is not handed to onFinish in this branch. Only the save-confirmation flag is
        // raised.
        writeReplaySaveShowing(isShowingReplaySaveState, true)
    } else {
        onFinish(draft)
    }
}

private fun readPriceText(priceTextState: MutableState<String>): String {
    return priceTextState.value
}

private fun writePriceText(priceTextState: MutableState<String>, s: String) {
    priceTextState.value = s
}

private fun readName(nameState: MutableState<String>): String {
    return nameState.value
}

private fun writeName(nameState: MutableState<String>, s: String) {
    nameState.value = s
}

private fun readLoading(isLoadingState: MutableState<Boolean>): Boolean {
    return isLoadingState.value
}

/**
 * This setter is internal while most accessors here are private, so code outside this file in the
 * module can also change the loading flag.
 */
internal fun writeLoading(isLoadingState: MutableState<Boolean>, z: Boolean) {
    isLoadingState.value = z
}

private fun readPhotoError(errorTextState: MutableState<String?>): String? {
    return errorTextState.value
}

internal fun writePhotoError(errorTextState: MutableState<String?>, s: String?) {
    errorTextState.value = s
}

/**
 * Pick + normalize off the main thread, then apply the result back on it.
 */
private fun pickPhoto(
    scope: CoroutineScope,
    errorTextState: MutableState<String?>,
    isLoadingState: MutableState<Boolean>,
    draft: OnboardingDraft,
) {
    // The error is cleared and loading is raised before the coroutine starts, so no stale error
    // shows while the picker is open.
    writePhotoError(errorTextState, null)
    writeLoading(isLoadingState, true)
    // Picking and normalizing run on the IO dispatcher so the blocking work stays off the UI
    // thread.
    scope.launch(Dispatchers.IO) {
        val picked = PhotoPicker.pickAndNormalize()
        // The result is applied on the main dispatcher, so changes to the draft and to these
        // states happen on the UI thread.
        withContext(Dispatchers.Main) {
            applyPickedPhoto(picked, draft, isLoadingState, errorTextState)
        }
    }
}

/**
 * This follows the same state read and write pattern as the other accessor pairs.
 */
private fun readHowItWorksOpen(howItWorksOpenState: MutableState<Boolean>): Boolean {
    return howItWorksOpenState.value
}

private fun writeHowItWorksOpen(howItWorksOpenState: MutableState<Boolean>, z: Boolean) {
    howItWorksOpenState.value = z
}
