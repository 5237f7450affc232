/*
 * Runs the desktop setup flow as one composable. It builds a draft of answers once, from an
 * optional replay and then debug system properties, and keeps the current step in state. Nothing
 * past the intro video composes until the video reports it is done. After that, each step change
 * logs a stats event, and setupContent renders the current step against the shared draft and step
 * state. The upgrade dialog and the replay save dialog are layered on top whenever their state
 * flags are set.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.premium.UpgradeDialog
import com.ixdetix.domain.ForecastCalculator
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.domain.SetupStep
import com.ixdetix.domain.Sex
import com.ixdetix.domain.lifetimeGoalYears
import com.ixdetix.format.Format
import com.ixdetix.format.LifeTableChoiceDisplay
import com.ixdetix.license.InstallLinkClient
import com.ixdetix.license.InstallLinkSender
import com.ixdetix.license.PlanKind
import kotlinx.coroutines.delay

/**
 * Read once when the file is loaded; null when the variable is unset.
 */
private val debugPromiseHeader: String? = System.getenv("THE_LONG_VIEW_PROMISE_HEADER")

private val debugQuestionPill: String? = System.getenv("THE_LONG_VIEW_QUESTION_PILL")

/** The desktop setup flow: the intro video, then the setup steps in order. */
@Composable
fun DesktopOnboardingFlow(
    onTermsAccepted: () -> Unit = {},
    savedDataWasUnreadable: Boolean = false,
    isPremium: () -> Boolean,
    replay: Replay? = null,
    showsIntroVideo: Boolean = true,
    onStartTrial: () -> Unit = {},
    onOfferShown: () -> Unit = {},
    onCardTrialUsed: () -> Unit = {},
    startStep: SetupStep? = null,
    installLinkSender: InstallLinkSender? = InstallLinkClient,
    onFinish: (OnboardingDraft) -> Unit,
) {
    // Remembered, so the draft survives recomposition. Replay data is applied first, so the debug
    // properties below override it.
    val draft = remember {
        OnboardingDraft().also { d ->
            replay?.fill(d)
            // Debug system properties prefill the draft.
            System.getProperty("thelongview.draftReason")?.let { d.reason = it }
            // Setting draftAge alone also marks the years question as answered.
            if (System.getProperty("thelongview.draftYears") == "1" ||
                System.getProperty("thelongview.draftAge") == "1"
            ) {
                d.answeredYears = true
            }
            if (System.getProperty("thelongview.draftAge") == "1") d.answeredAge = true
            // Runs after the single-flag checks and sets both flags plus sex, whatever those
            // checks did.
            if (System.getProperty("thelongview.draftAnswers") == "1") {
                d.answeredYears = true
                d.answeredAge = true
                d.sex = Sex.MALE
            }
            if (System.getProperty("thelongview.draftMoney") == "1") {
                d.pricePerPack = 9.0
                d.cigarettesPerPack = 20.0
                d.answeredPackSize = true
            }
            // An unknown plan name makes valueOf throw, which gives null, so neither plan nor
            // choseSetupPlan changes.
            System.getProperty("thelongview.draftPlan")?.let { name ->
                runCatching { SetupPlanChoice.valueOf(name) }.getOrNull()?.let {
                    d.plan = it
                    d.choseSetupPlan = true
                }
            }
        }
    }
    // Priority is a valid env step name, then startStep, then WHY. For example, an env value that
    // matches no SetupStep falls through to startStep.
    val step = remember { mutableStateOf(
        System.getenv("THE_LONG_VIEW_ONBOARDING_STEP")
            ?.let { runCatching { SetupStep.valueOf(it) }.getOrNull() }
            ?: startStep
            ?: SetupStep.WHY,
    ) }
    // When set, shows the Premium upgrade dialog for that plan.
    val buyingKind = remember { mutableStateOf<PlanKind?>(null) }
    val isShowingReplaySave = remember { mutableStateOf(false) }
    // The intro video plays before setup unless it is turned off or on Linux.
    // UI debug launches (env step, forced initial step) skip it so screen
    // previews open on the real screen.
    val introDone = remember {
        // Starts as true, skipping the video, when it is turned off, on Linux, or when a step is
        // forced by env or startStep.
        mutableStateOf(
            !showsIntroVideo || DesktopOs.isLinux() ||
                System.getenv("THE_LONG_VIEW_ONBOARDING_STEP") != null || startStep != null
        )
    }
    // The early return keeps the effects and dialogs below from composing while the video plays.
    if (!introDone.value) {
        IntroVideoScreen { introDone.value = true }
        return
    }
    // One onboarding_step_viewed per screen shown; ARE_YOU_SURE and replays
    // aren't tracked. Onboarding begins with the WHY screen.
    LaunchedEffect(step.value) {
        // Keyed on the step, so this restarts on every change. Replays and ARE_YOU_SURE return
        // before anything is logged.
        if (replay != null || step.value == SetupStep.ARE_YOU_SURE) return@LaunchedEffect
        if (step.value == SetupStep.WHY) Stats.beginOnboarding()
        // step is the 1-based enum position. step_name is camelCase, so a name like A_B is sent as
        // aB.
        Stats.track(
            "onboarding_step_viewed",
            mapOf(
                "step" to (SetupStep.entries.indexOf(step.value) + 1),
                "step_name" to step.value.name.lowercase().split("_")
                    .mapIndexed { i, w -> if (i == 0) w else w.replaceFirstChar { c -> c.uppercase() } }
                    .joinToString(""),
            ),
        )
        // The one-time offer just appeared.
        if (step.value == SetupStep.PREMIUM) {
            Stats.track("one_time_offer_shown")
            onOfferShown()
        }
    }
    // Autoplay walks the flow with demo data, advancing a step every 1.2 s
    // until the Premium step, then finishes.
    if (System.getenv("THE_LONG_VIEW_ONBOARDING_AUTOPLAY") == "1") {
        // Keyed on Unit, so it runs once. The loop ends only when advance has moved the step to
        // PREMIUM.
        LaunchedEffect(Unit) {
            draft.sex = Sex.UNSTATED
            draft.pricePerPack = 10.0
            while (step.value != SetupStep.PREMIUM) {
                delay(1200)
                advance(replay, onTermsAccepted, step)
            }
            // Hold on Premium briefly before finishing.
            delay(1200)
            onFinish(draft)
        }
    }
    CompositionLocalProvider(
        LocalSetupTrack provides { name -> trackSetupStep(replay, step, name) },
    ) {
        setupContent(step, draft, replay, onTermsAccepted, savedDataWasUnreadable, startStep, installLinkSender, isPremium, onStartTrial, onCardTrialUsed, onFinish, buyingKind, isShowingReplaySave)
    }
    buyingKind.value?.let { kind ->
        val dismiss = remember(replay, onFinish) { {
            buyingKind.value = null
            finish(replay, onFinish, draft, isShowingReplaySave)
        } }
        // Cancelling only closes the dialog; the flow stays on its current step.
        val cancelClosesWindow = remember { { buyingKind.value = null } }
        UpgradeDialog(
            controller = null,
            isConfirmDismiss = false,
            onConfirmClose = dismiss,
            onCardTrialDone = dismiss,
            onCancel = cancelClosesWindow,
            defaultReasonPhoto = draft.photoBytes ?: DefaultReasonPhoto.bytes,
            reason = draft.reason,
            openingPlan = kind,
            allowsCardTrial = true,
            fromOnboarding = true,
            lifetimeGoalYears = Format.durationYears(
                lifetimeGoalYears(ForecastCalculator(LifeTableChoiceDisplay.choiceFor(null).table), draft.makeProfile())
            ),
        )
    }
    // Shown only for replays, once some step sets the flag.
    if (isShowingReplaySave.value && replay != null) {
        ReplaySaveDialog(replay, draft)
    }
}
