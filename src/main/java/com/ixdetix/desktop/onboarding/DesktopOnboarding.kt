/*
 * Runs the desktop setup flow as one composable. It builds a draft of answers once, from an
 * optional replay and then debug system properties, and keeps the current step in state. Nothing
 * past the intro video composes until the video reports it is done. After that, each step change
 * logs a stats event, and setupContent renders the current step against the shared draft and step
 * state. The upgrade dialog and the replay save dialog are layered on top whenever their state
 * flags are set.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.OnboardingHeader
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.TimeOfDayField
import com.ixdetix.desktop.image.DesktopImageNormalizationResult
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.lock.LockAfterPicker
import com.ixdetix.desktop.lock.label
import com.ixdetix.desktop.photo.PhotoPicker
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.desktop.premium.UpgradeDialog
import com.ixdetix.desktop.settings.CurrencyDropdown
import com.ixdetix.domain.AppLockRelock
import com.ixdetix.domain.Forecast
import com.ixdetix.domain.ForecastCalculator
import com.ixdetix.domain.HabitCostPeriod
import com.ixdetix.domain.HeardAbout
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.domain.SetupStep
import com.ixdetix.domain.Sex
import com.ixdetix.domain.habitCost
import com.ixdetix.domain.lifetimeGoalYears
import com.ixdetix.format.Format
import com.ixdetix.format.LifeTableChoiceDisplay
import com.ixdetix.format.TermsAcceptedEvent
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import com.ixdetix.license.InstallLinkClient
import com.ixdetix.license.InstallLinkSender
import com.ixdetix.license.PlanKind
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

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
            !showsIntroVideo || DesktopOs.isLinux ||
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
        LocalSetupTrack provides { name -> trackButtonTap(replay, step, name) },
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
        // The plan was picked on the offer, so the dialog goes straight to checkout; a finished
        // purchase ends the flow.
        UpgradeDialog(
            onClose = cancelClosesWindow,
            onSignIn = cancelClosesWindow,
            onBuy = dismiss,
            accountEmail = null,
            isSignedIn = false,
            shownPhotoBytes = draft.photoBytes ?: DefaultReasonPhoto.bytes,
            reasonCaption = draft.reason,
            forcedPlan = kind,
            skipPlanPicker = true,
            goalLabel = Format.durationYears(
                ForecastCalculator(LifeTableChoiceDisplay.choiceFor(null).table).lifetimeGoalYears(draft.makeProfile())
            ),
        )
    }
    // Shown only for replays, once some step sets the flag.
    if (isShowingReplaySave.value && replay != null) {
        ReplaySaveDialog(replay, draft)
    }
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

private fun writeReplaySaveShowing(isShowingReplaySaveState: MutableState<Boolean>, value: Boolean) {
    isShowingReplaySaveState.value = value
}

private fun readIntroDone(introDoneState: MutableState<Boolean>): Boolean {
    return introDoneState.value
}

private fun writeIntroDone(introDoneState: MutableState<Boolean>, value: Boolean) {
    introDoneState.value = value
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
    readStep(stepState).getNext()?.let { writeStep(stepState, if (it == SetupStep.WIN_BACK) SetupStep.REMINDERS else it) }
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
    readStep(stepState).getPrevious()?.let { writeStep(stepState, if (it == SetupStep.WIN_BACK) SetupStep.PLAN else it) }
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

private fun writePriceText(priceTextState: MutableState<String>, value: String) {
    priceTextState.value = value
}

private fun readName(nameState: MutableState<String>): String {
    return nameState.value
}

private fun writeName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

private fun readLoading(isLoadingState: MutableState<Boolean>): Boolean {
    return isLoadingState.value
}

/**
 * This setter is internal while most accessors here are private, so code outside this file in the
 * module can also change the loading flag.
 */
internal fun writeLoading(isLoadingState: MutableState<Boolean>, value: Boolean) {
    isLoadingState.value = value
}

private fun readPhotoError(errorTextState: MutableState<String?>): String? {
    return errorTextState.value
}

internal fun writePhotoError(errorTextState: MutableState<String?>, value: String?) {
    errorTextState.value = value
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
            applyPickResult(picked, draft, isLoadingState, errorTextState)
        }
    }
}

/**
 * This follows the same state read and write pattern as the other accessor pairs.
 */
private fun readHowItWorksOpen(howItWorksOpenState: MutableState<Boolean>): Boolean {
    return howItWorksOpenState.value
}

private fun writeHowItWorksOpen(howItWorksOpenState: MutableState<Boolean>, value: Boolean) {
    howItWorksOpenState.value = value
}

/*
 * Builds the text pieces of the desktop onboarding walkthrough and two helpers that report
 * walkthrough events to Stats. Every visible string goes through t before it is shown. The header
 * lines are annotated strings with an accent span on their closing phrase. The tracking helpers
 * share state with their callers through MutableState: one reads the current SetupStep when a tap
 * happens, and the other writes the plan kind being bought.
 */
/**
 * The two centered serif lines of the promise header, each ending in a phrase
 * drawn with [accentStyle]. Each line stays on a single row.
 */
@Composable
private fun promiseHeaderLines(size: TextUnit, accentStyle: SpanStyle) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = buildAnnotatedString {
                // The separating space sits inside the first string and the accent phrase is a
                // separate t call, so the span covers exactly the translated phrase and nothing
                // adds a space between the pieces.
                append(t("Smoking took "))
                withStyle(accentStyle) { append(t("your time")) }
            },
            color = Theme.textPrimary,
            fontSize = size,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
        Text(
            text = buildAnnotatedString {
                append(t("You can "))
                withStyle(accentStyle) { append(t("win that time back")) }
            },
            color = Theme.textPrimary,
            fontSize = size,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Centered serif title of the question pill. */
@Composable
private fun questionPillTitleText(title: String, titleSize: TextUnit, color: Color) {
    Text(
        text = title,
        color = color,
        fontSize = titleSize,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Serif,
        textAlign = TextAlign.Center,
    )
}

/**
 * Subtitle under the question pill, drawn only when a subtitle is given; isBig picks 16.sp,
 * otherwise 14.sp.
 */
@Composable
private fun questionPillSubtitleText(subtitle: String?, isBig: Boolean) {
    // A null subtitle returns before any Text is emitted, so the pill shows no empty line.
    if (subtitle == null) return
    Text(
        text = subtitle,
        color = Theme.textSecondary,
        fontSize = if (isBig) 16.sp else 14.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Reports a walkthrough button tap for the current step as a "button_tapped"
 * event. Nothing is reported while a [replay] is running.
 */
private fun trackButtonTap(replay: Replay?, stepState: MutableState<SetupStep>, button: String) {
    // The step name is read from stepState at tap time, so the event carries whichever step is
    // current when the button is pressed.
    if (replay == null) Stats.track("button_tapped", mapOf(
        "area" to "walkthrough",
        "step" to stepState.value.analyticsName(),
        "button" to button,
    ))
}

/**
 * The one-time offer was accepted: records it, marks the card trial as used
 * for [PlanKind.ANNUAL], and starts buying the chosen plan.
 */
private fun trackOneTimeOfferTaken(
    onCardTrialUsed: () -> Unit,
    buyingKindState: MutableState<PlanKind?>,
    kind: PlanKind,
) {
    // ANNUAL_NOW is reported as "yearly"; every other kind is reported by its toString().
    Stats.track("one_time_offer_taken", mapOf(
        "plan" to if (kind == PlanKind.ANNUAL_NOW) "yearly" else kind.toString(),
    ))
    // Only ANNUAL marks the card trial as used, and ANNUAL_NOW does not.
    if (kind == PlanKind.ANNUAL) onCardTrialUsed()
    // The state is set last, so the event and the trial flag are recorded before anything
    // observing buyingKindState starts the purchase.
    buyingKindState.value = kind
}

/*
 * Builds the confirmation dialog for saving a replayed onboarding. Each draft field is compared
 * with the app model's current value or the app-lock settings, and every field that would change
 * adds one icon, title and subtitle row. The draft photo, or the default photo when the draft has
 * none, is decoded once. That photo, the rows, the draft and the replay then go to
 * ReplaySaveDialogContent.
 */
/**
 * The replay save dialog: lists every setting the draft actually changes.
 */
@Composable
private fun ReplaySaveDialog(replay: Replay, draft: OnboardingDraft) {
    val m = replay.appModel
    val lock = AppLockSettings
    val rows = buildList {
        // With no quit plan, the pending plan length is the baseline, so re-picking the pending
        // length adds no row.
        val currentPlan = m.quitPlan?.totalDays ?: m.pendingQuitPlanDays
        val plan = draft.planDays()
        // A null plan adds no row. A whole-week plan is labelled in weeks: 21 days reads "3
        // weeks", while 20 days stays "20 days".
        if (plan != null && plan != currentPlan) {
            add(
                Triple(
                    Icons.Filled.TrendingDown,
                    if (plan % 7 == 0) t("Down to zero in %1${'$'}d weeks", plan / 7)
                    else t("Down to zero in %1${'$'}d days", plan),
                    t("Your Walk Down Plan, one step at a time"),
                )
            )
        }
        if (draft.reminderTime != m.settings.dailyReminderTime) {
            add(
                Triple(
                    Icons.Filled.Notifications,
                    t("A reminder at %1${'$'}s", Format.timeOfDayLabel(draft.reminderTime)),
                    t("The hour you said is hardest"),
                )
            )
        }
        // A null draft price adds no row.
        val price = draft.pricePerPack
        if (price != null && price != m.settings.pricePerPack) {
            add(
                Triple(
                    Icons.Filled.Payments,
                    t("Price per pack: %1${'$'}s", Format.money(price)),
                    t("So the money you keep is your own"),
                )
            )
        }
        // The reason is trimmed first and a null caption counts as empty. So a blank reason
        // against no caption, or a reason differing only by outer spaces, adds no row.
        if (draft.reason.trim() != (m.reasonCaption ?: "")) {
            add(
                Triple(
                    Icons.Filled.FormatQuote,
                    t("Your reason, in your words"),
                    t("Written across your photo, every day"),
                )
            )
        }
        // contentEquals compares the bytes, not the references, and treats two nulls as equal.
        if (!draft.photoBytes.contentEquals(m.photoBytes)) {
            add(
                Triple(
                    Icons.Filled.PhotoCamera,
                    t("Your photo, behind your number"),
                    t("The reason you will see every day"),
                )
            )
        }
        // The lock counts as on today when it is enabled or waiting for premium. While the lock is
        // wanted, a changed relock delay also adds a row. Its subtitle names the delay, and it is
        // empty when turning the lock off.
        if (draft.wantsAppLock != (lock.isEnabled || lock.isWaitingForPremium) ||
            (draft.wantsAppLock && draft.appLockRelock != lock.relock)
        ) {
            add(
                Triple(
                    Icons.Filled.Lock,
                    if (draft.wantsAppLock) t("App lock: On")
                    else t("App lock: Off"),
                    if (draft.wantsAppLock)
                        t("Lock after: %1${'$'}s", draft.appLockRelock.label)
                    else "",
                )
            )
        }
    }
    // If the default bytes are also null, photo stays null.
    val shownDraftPhoto = draft.photoBytes ?: DefaultReasonPhoto.bytes
    // Decoded once per photo; a photo that fails to decode shows none.
    val photo =
        remember(shownDraftPhoto) {
            shownDraftPhoto?.let { bytes ->
                runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
            }
        }
    // Dismissing the dialog reports false to the replay.
    Dialog(onDismissRequest = { replay.onDone(false) }) {
        ReplaySaveDialogContent(photo, draft, rows, replay)
    }
}

/** The PLAN step's currency picker. */
private val desktopOnboardingPlanContent: @Composable (String, (String) -> Unit) -> Unit =
    { code, onSelect -> CurrencyPickerSlot(code, onSelect) }

/**
 * The body of the replay save dialog: the photo with the reason, the list of changes made during
 * the replay, and the two ways out. Only "Keep my changes" saves the draft; every way out ends
 * with replay.onDone(false).
 */
@Composable
private fun ReplaySaveDialogContent(
    photo: ImageBitmap?,
    draft: OnboardingDraft,
    rows: List<Triple<ImageVector, String, String>>,
    replay: Replay,
) {
    val shape = RoundedCornerShape(28.dp)
    // The card is capped at 460 by 600 dp and scrolls when longer. clip comes before
    // background, so the background is painted inside the rounded shape.
    Column(
        modifier = Modifier.widthIn(max = 460.dp).heightIn(max = 600.dp)
            .clip(shape).background(Theme.background)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (photo != null) {
            Box(
                modifier = Modifier.fillMaxWidth().height(140.dp),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    photo, contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
                // A 40% black scrim sits between the photo and the white reason text so the
                // text stays readable on any image.
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.40f)))
                if (draft.reason.isNotBlank()) {
                    Text(draft.reason.trim(),
                        color = Color.White, fontSize = 20.sp,
                        fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 20.dp))
                }
            }
        }
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(t("Keep your changes?"), color = Theme.textPrimary, fontSize = 24.sp,
                fontFamily = FontFamily.Serif, textAlign = TextAlign.Center)
            // An empty list shows this message, but both buttons stay so the dialog can still
            // be closed.
            if (rows.isEmpty()) {
                Text(t("Nothing changed."),
                    color = Theme.textSecondary, textAlign = TextAlign.Center)
            }
            rows.forEach { (icon, title, detail) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape)
                            .background(Theme.accent.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, contentDescription = null,
                            modifier = Modifier.size(20.dp), tint = Theme.accent)
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(title, color = Theme.textPrimary, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold)
                        if (detail.isNotBlank()) {
                            Text(detail, color = Theme.textSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }
            // The draft is saved first and then onDone(false) closes the dialog, the same
            // closing call that every other exit uses.
            PrimaryButton(t("Keep my changes"), onClick = {
                Stats.tap("walkthrough_replay", "keep_changes")
                replay.save(draft); replay.onDone(false)
            })
            // Keeping the old settings just skips save, so nothing from the draft is written.
            TextLinkButton(t("Keep my old settings"), onClick = {
                Stats.tap("walkthrough_replay", "keep_old_settings")
                replay.onDone(false)
            })
        }
    }
}

/**
 * The steps of the flow: the header, the current step's screen and the progress pills. Each screen
 * edits the shared draft and moves on through advance / advanceCounted; back goes through back.
 */
@Composable
private fun setupContent(
    stepState: MutableState<SetupStep>,
    draft: OnboardingDraft,
    replay: Replay?,
    onTermsAccepted: () -> Unit,
    savedDataWasUnreadable: Boolean,
    startStep: SetupStep?,
    installLinkSender: InstallLinkSender?,
    isPremium: () -> Boolean,
    onStartTrial: () -> Unit,
    onCardTrialUsed: () -> Unit,
    onFinish: (OnboardingDraft) -> Unit,
    buyingKind: MutableState<PlanKind?>,
    isShowingReplaySave: MutableState<Boolean>,
) {
    val step = stepState.value
    val advanceStep = { advance(replay, onTermsAccepted, stepState) }
    Column(
        Modifier.fillMaxSize().background(Theme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is hidden on the photo, offer, confirmation, widget and reminder steps. Of
        // the steps that do show it, ABOUT_YOU and PLAN hide the back button.
        if (step !in listOf(SetupStep.WHY, SetupStep.PREMIUM, SetupStep.ARE_YOU_SURE, SetupStep.WIDGETS, SetupStep.REMINDERS)) {
            OnboardingHeader(
                showBack = step !in listOf(SetupStep.ABOUT_YOU, SetupStep.PLAN),
                onBack = { back(draft, stepState) },
                title = setupTitle(step).orEmpty(),
            )
        }

        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // WIDGETS is drawn here, outside the width-capped column, so it spans the full area.
            // It receives the same pill index and count that the bottom row would use.
            if (step == SetupStep.WIDGETS) {
                WidgetTrayStep(
                    onContinue = advanceStep,
                    dotIndex = pillIndexFor(step),
                    dotCount = SetupStep.dotted.size - 1,
                )
            } else {
                // The photo, reminder and install-link steps get a wider column.
                Box(
                    Modifier.widthIn(
                        max = if (step == SetupStep.WHY ||
                            step == SetupStep.REMINDERS ||
                            step == SetupStep.INSTALL_LINK
                        ) 960.dp else 760.dp,
                    ).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Each branch wires its screen to the shared draft and to one of the advance
                    // functions; the step screens never set step directly.
                    when (step) {
                        SetupStep.WHY ->
                            PhotoStep(
                                draft = draft,
                                onContinue = advanceStep,
                                title = t("Why do you want to quit?"),
                                subtitle = t("Pick a photo of who or what you\u2019re quitting for, and add the why."),
                                savedDataWasUnreadable = savedDataWasUnreadable,
                                true,
                                true,
                                t("Show My Recoverable Time"),
                            )
                        SetupStep.ABOUT_YOU ->
                            WinnableTimeScreen(
                                draft = draft,
                                name = ProfileName.get(),
                                photo = rememberDraftPhoto(draft),
                                onContinue = advanceStep,
                            )
                        // startOnPlanTab is true only when the JVM system property
                        // "thelongview.planTab" equals exactly "1"; an unset property gives false.
                        SetupStep.PLAN -> SavingsPlanScreen(
                            draft = draft,
                            currencyPicker = desktopOnboardingPlanContent,
                            startOnPlanTab = System.getProperty("thelongview.planTab") == "1",
                            onContinue = advanceStep,
                        )
                        // Reminders advance through advanceCounted with counted = false, so no
                        // step-completed event is logged here.
                        SetupStep.REMINDERS -> StayOnPlanStep(
                            draft = draft,
                            onFinish = { advanceCounted(replay, onTermsAccepted, stepState, counted = false) },
                        )
                        SetupStep.WIN_BACK -> ClosingStep(
                            draft = draft,
                            onContinue = advanceStep,
                        )
                        SetupStep.WIDGETS -> WidgetTrayStep(
                            onContinue = advanceStep,
                            dotIndex = pillIndexFor(step),
                            dotCount = SetupStep.dotted.size - 1,
                        )
                        SetupStep.INSTALL_LINK -> InstallLinkStep(
                            onContinue = { advanceCounted(replay, onTermsAccepted, stepState, counted = false) },
                            sender = installLinkSender,
                        )
                        SetupStep.HEARD -> LastQuestionScreen(draft, onContinue = advanceStep)
                        // Both offer steps render the same FirstOfferFlow with the shared draft;
                        // its onGotIt goes through finish, so replay handling applies.
                        SetupStep.PREMIUM, SetupStep.ARE_YOU_SURE -> {
                            FirstOfferFlow(
                                draft = draft,
                                prices = rememberWebPrices(),
                                onTrialStarted = {
                                    if (!isPremium() && replay == null) {
                                        // The trial starts, and the two skip events are logged,
                                        // only when the user is not premium and this is a fresh
                                        // run. Otherwise skipping has no side effect here.
                                        onStartTrial()
                                        Stats.track("one_time_offer_skipped")
                                        Stats.track("maybe_later_tapped")
                                    }
                                },
                                onBuy = { kind -> trackOneTimeOfferTaken(onCardTrialUsed, buyingKind, kind) },
                                onGotIt = { finish(replay, onFinish, draft, isShowingReplaySave) },
                            )
                        }
                    }
                }
            }
        }

        // Pills are left out on WIDGETS, which draws its own, and on the two offer steps.
        if (step != SetupStep.WIDGETS &&
            step != SetupStep.PREMIUM &&
            step != SetupStep.ARE_YOU_SURE
        ) {
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 28.dp)
                    .padding(top = 4.dp, bottom = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The pill row is 56.dp narrower than the content column (904 vs 960, 704 vs 760).
                // That matches the 28.dp horizontal padding on each side of the surrounding Box,
                // so the pills line up with the content edges.
                Row(
                    Modifier.widthIn(
                        max = if (step == SetupStep.WHY ||
                            step == SetupStep.REMINDERS ||
                            step == SetupStep.INSTALL_LINK
                        ) 904.dp else 704.dp,
                    ).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // There is one pill per dotted step minus one. A pill is filled with the
                    // accent color when its index is at or below pillIndexFor(step). For example,
                    // if dotted has 6 entries and pillIndexFor returns 2, pills 0, 1 and 2 of the
                    // five are accent and pills 3 and 4 use the divider color.
                    repeat(SetupStep.dotted.size - 1) { index ->
                        val color = if (index <= pillIndexFor(step)) Theme.accent else Theme.divider
                        Box(
                            Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(50)).background(color),
                        )
                    }
                }
            }
        }
    }
}

/*
 * Draws the onboarding promise header in one of three layouts, chosen by a variant string. The
 * default variant comes from an environment variable that is read once, when this file's top-level
 * values are first initialised. Layout C wraps the same call that the default layout makes in a
 * tinted rounded box.
 */
/**
 * When the variable is unset, the default is "A". No branch matches "A", so it falls to the plain
 * two-line path. An explicit null from a caller does the same.
 */
@Composable
fun PromiseHeader(isBig: Boolean, variant: String? = debugPromiseHeader ?: "A") {
    // This size reaches only the line-rendering paths. Variant B picks its own sizes: 20sp when
    // big, 13sp otherwise.
    val size = if (isBig) 30.sp else 28.sp
    // This style goes to both line-rendering paths. Variant B ignores it.
    val accentStyle = SpanStyle(
        color = Theme.accent,
        fontWeight = FontWeight.Medium,
        fontStyle = FontStyle.Italic,
        fontFamily = FontFamily.Serif,
    )
    // B = all-caps single line; C = the two lines in a tinted box; anything else = the plain two lines.
    when (variant) {
        "B" -> Text(
            "SMOKING TOOK YOUR TIME. YOU CAN WIN THE TIME BACK.",
            color = Theme.accent,
            fontSize = if (isBig) 20.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = if (isBig) 3.sp else 2.sp,
            textAlign = TextAlign.Center,
        )
        "C" -> Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Theme.accent.copy(alpha = 0.12f))
                .padding(horizontal = 20.dp, vertical = if (isBig) 36.dp else 22.dp),
            contentAlignment = Alignment.Center,
        ) { promiseHeaderLines(size, accentStyle) }
        else -> promiseHeaderLines(size, accentStyle)
    }
}

/*
 * Renders the onboarding question as one of three pill styles, chosen by a string variant. The
 * default variant comes from the THE_LONG_VIEW_QUESTION_PILL environment variable, read once when
 * the top-level value is initialized, and falls back to "3" when that variable is unset. An
 * explicit argument overrides both. Each style places titleText and subtitleText inside rounded
 * shapes coloured from Theme.
 */
@Composable
fun QuestionPill(
    title: String, subtitle: String?, isBig: Boolean,
    variant: String? = debugQuestionPill ?: "3"
) {
    // Title size is 24.sp either way, so isBig changes only padding and what subtitleText
    // receives.
    val titleSize = if (isBig) 24.sp else 24.sp
    // Any other value, such as "1" or an explicit null, falls through to the white card, where
    // shadow comes before clip so the shadow draws outside the rounded edge.
    when (variant) {
        // 3: accent-filled pill, white text
        "3" -> Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Clip precedes background so the accent fill takes the rounded shape;
            // RoundedCornerShape(50) means 50 percent corners, giving fully round ends at any
            // height.
            Box(modifier = Modifier.clip(RoundedCornerShape(50)).background(Theme.accent)
                .padding(horizontal = 28.dp, vertical = if (isBig) 18.dp else 12.dp)
            ) { questionPillTitleText(title, titleSize, Color.White) }
            // The subtitle sits 10.dp below the pill, outside its fill.
            questionPillSubtitleText(subtitle, isBig)
        }
        // 2: accent-tinted pill
        "2" -> Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Same geometry as variant 3, but the accent at 14 percent opacity is paired with
            // Theme.textPrimary instead of white text.
            Box(modifier = Modifier.clip(RoundedCornerShape(50))
                .background(Theme.accent.copy(alpha = 0.14f))
                .padding(horizontal = 28.dp, vertical = if (isBig) 18.dp else 12.dp)
            ) { questionPillTitleText(title, titleSize, Theme.textPrimary) }
            questionPillSubtitleText(subtitle, isBig)
        }
        // default: white card with shadow
        else -> Column(
            modifier = Modifier.fillMaxWidth()
                .shadow(14.dp, RoundedCornerShape(36.dp))
                .clip(RoundedCornerShape(36.dp)).background(Color.White)
                .padding(horizontal = if (isBig) 40.dp else 22.dp, vertical = if (isBig) 24.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { questionPillTitleText(title, titleSize, Theme.textPrimary); questionPillSubtitleText(subtitle, isBig) }
    }
}

/*
 * Lays out an onboarding screen as a full-height column in which a content area fills all height
 * the footer leaves and the footer sits at the bottom. Both groups are centered, capped in width
 * and padded 28dp on each side, with 12dp between children. Content is top-aligned and gets 8dp
 * vertical padding when compact instead of 12dp. footerMaxWidth defaults to maxContentWidth, so
 * both groups line up unless it is overridden.
 */
// --- Helper composable that lays out a content area above a footer ---
@Composable
fun OnboardingScaffold(
    compact: Boolean = false,
    maxContentWidth: Dp = 760.dp,
    footerMaxWidth: Dp = maxContentWidth,
    footer: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxSize gives the column a bounded height, which the weighted box below needs so it has
    // space to take.
    Column(modifier = Modifier.fillMaxSize()) {
        // The footer is measured at its natural height and this box gets the rest: a 700dp window
        // with a 100dp footer leaves 600dp for content.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // Content group
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = maxContentWidth)
                    .fillMaxWidth()
                    .let { mod -> if (compact) mod.padding(horizontal = 28.dp, vertical = 8.dp) else mod.padding(horizontal = 28.dp, vertical = 12.dp) },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = content,
            )
        }

        // Footer group (kept below the content area).
        Column(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = footerMaxWidth)
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .padding(top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = footer,
        )
    }
}

/*
 * Builds onboarding form pieces in Compose: a centered step heading, and an "about you" block
 * whose controls read from and write straight into an OnboardingDraft. Each stepper and chip
 * callback assigns its new value to a draft property, so the draft is the only state these pieces
 * share. AboutYouFields is a ColumnScope extension, so it must be called inside a Column, which
 * stacks its heading, steppers and chip row in order.
 */
/**
 * With a null subtitle only the title is drawn, and the subtitle's 8dp top gap goes with it.
 */
@Composable
fun StepTitle(title: String, subtitle: String? = null)
{
    Column(horizontalAlignment = Alignment.CenterHorizontally)
    {
        Text(title, color = Theme.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (subtitle != null)
        {
            Text(
                subtitle, modifier = Modifier.padding(top = 8.dp), color = Theme.textSecondary,
                fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}

/*
 * The photo step is built on OnboardingScaffold, with its continue control and the terms line in
 * the footer and photoStepContent as its body. PhotoStep owns the typed name, the loading flag and
 * the error text and hands the holders to photoStepContent, so the content and pickPhoto change
 * this state through them. It reads the active setup track from LocalSetupTrack.
 */
@Composable
fun PhotoStep(
    draft: OnboardingDraft,
    onContinue: () -> Unit,
    title: String? = t("Your reason for quitting"),
    subtitle: String? = t("A photo and a few words. You can change both any time."),
    savedDataWasUnreadable: Boolean = false,
    showsPromiseHeader: Boolean = false,
    showsNameField: Boolean = false,
    continueTitle: String? = t("Continue"),
    focusPhotoOnEntry: Boolean = false,
) {
    // Seeded once from ProfileName.get(). Because remember keeps it across recompositions, a later
    // change to ProfileName does not reset the field while this step is shown.
    val name = remember { mutableStateOf(ProfileName.get()) }
    // Raised by pickPhoto while a photo is picked and normalized; applyPickResult clears it.
    val isLoading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val track = LocalSetupTrack.current
    // This scope is tied to the step's composition. The pick that pickPhoto launches in it is
    // cancelled when the step leaves composition.
    val scope = rememberCoroutineScope()
    // A single requester is kept across recompositions, so the card can use it for
    // focusPhotoOnEntry without getting a new instance each frame.
    val photoFocus = remember { FocusRequester() }
    // Wide layout only when both the promise header and the name field are shown.
    val wideLayout = showsPromiseHeader && showsNameField
    OnboardingScaffold(
        maxContentWidth = if (wideLayout) 960.dp else 760.dp,
        footer = {
            if (showsNameField) {
                // Recomputed on every recomposition from the current field text. Whitespace-only
                // input gives "", which disables the button. For example, "  ab  " becomes "ab".
                val trimmed = name.value.trim()
                // The trimmed name is saved through ProfileName.set before onContinue runs, so the
                // saved value is in place when control moves on.
                PrimaryButton(continueTitle.orEmpty(), enabled = trimmed.isNotEmpty(), onClick = {
                    if (trimmed.isNotEmpty()) ProfileName.set(trimmed)
                    onContinue()
                })
            } else {
                // Without the name field, continuing never writes ProfileName.
                PrimaryButton(continueTitle.orEmpty(), onClick = onContinue)
            }
            TermsLine()
        },
    ) {
        photoStepContent(
            showsPromiseHeader, title.orEmpty(), showsNameField, subtitle, savedDataWasUnreadable, draft,
            wideLayout, focusPhotoOnEntry, photoFocus, track, scope, isLoading, errorText, name, this,
        )
    }
}

/*
 * Onboarding building blocks for the desktop app: a photo preview box, translated labels for how
 * the user heard about the app and for habit-cost periods, a per-day count formatter, shared
 * outlined text field colours, a label/value row and a milestones step. Every user-facing string
 * passes through t(), so the English text shown is what gets looked up for translation. The
 * composables draw colours and shapes from Theme, so they follow the app's card styling.
 */
@Composable
fun PhotoPreview(
    bytes: ByteArray?,
    isLoading: Boolean,
    size: Dp,
    wide: Boolean = false,
    wideHeight: Dp = 205.dp,
) {
    // If decoding yields null, the placeholder icon is shown instead of an image.
    val bitmap = rememberDecodedPhoto(bytes)
    // In wide mode, size is ignored: the box fills the available width at wideHeight (205.dp by
    // default); otherwise it is a size-by-size square. Clipping comes before background so the
    // fill follows the card shape.
    Box(
        modifier = (if (wide) Modifier.fillMaxWidth().height(wideHeight) else Modifier.size(size))
            .clip(Theme.cardShape)
            .background(Theme.cardBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked first, so the spinner wins even when bytes already decode to a
        // bitmap.
        if (isLoading) {
            CircularProgressIndicator(color = Theme.accent)
        } else if (bitmap != null) {
            // Crop fills the whole box and trims overflow rather than leaving empty bands.
            Image(
                bitmap = bitmap,
                contentDescription = t("Your chosen photo"),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Placeholder shown until a photo has been chosen
            Icon(
                Icons.Filled.Photo,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Theme.textSecondary,
            )
        }
    }
}

/**
 * The when is an expression and must be exhaustive, so a new HeardAbout constant will not compile
 * until it gets a label here.
 */
private fun HeardAbout.label(): String = when (this) {
    HeardAbout.GOOGLE -> t("Google search")
    HeardAbout.AI -> t("ChatGPT, Claude or another AI")
    HeardAbout.FRIEND -> t("A friend or family member")
    HeardAbout.REDDIT -> t("Reddit")
    HeardAbout.TWITTER -> t("X (Twitter)")
    HeardAbout.YOUTUBE -> t("YouTube")
    HeardAbout.TIKTOK -> t("TikTok")
    HeardAbout.DOCTOR -> t("A doctor or counselor")
    HeardAbout.APPSTORE -> t("An app store")
    HeardAbout.OTHER -> t("Somewhere else")
    HeardAbout.WEBSITE -> t("The Long View Website")
}

/**
 * Exhaustive like the HeardAbout labels: every HabitCostPeriod needs a case here.
 */
private fun HabitCostPeriod.label(): String = when (this) {
    HabitCostPeriod.MONTH -> t("1 month")
    HabitCostPeriod.YEAR -> t("1 year")
    HabitCostPeriod.FIVE_YEARS -> t("5 years")
}

// The count is truncated to a whole number before formatting
private fun perDay(count: Double): String = t("%1\$s a day", L10n.count(count.toLong()))

@Composable
private fun setupFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Theme.accent,
    unfocusedBorderColor = Theme.divider,
    focusedTextColor = Theme.textPrimary,
    unfocusedTextColor = Theme.textPrimary,
    cursorColor = Theme.accent,
    focusedContainerColor = Theme.cardBackground,
    unfocusedContainerColor = Theme.cardBackground,
)

@Composable
private fun ValueRow(label: String, value: String) {
    // SpaceBetween pushes the label left and the value right; when both do not fit on one line,
    // FlowRow wraps the value onto its own line.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = Theme.textSecondary)
        Text(value, color = Theme.textPrimary)
    }
}

/*
 * Lays out the onboarding photo step, where the user sees a photo preview, can enter a name, picks
 * a photo and fills in a reason field supplied by the caller. Whether the choose-photo link takes
 * focus on entry is decided once and drives both the focus effect and the link's modifier. Photo
 * picking goes through pickPhoto, which gets the same isLoading and errorText holders that the
 * preview and the error text read, so those holders carry its progress and failures back into this
 * layout.
 */
/**
 * Requests focus only when asked, so the same effect can run for steps that should not take focus.
 */
private fun requestPhotoFocus(takeFocus: Boolean, photoFocus: FocusRequester) {
    if (takeFocus) {
        photoFocus.requestFocus()
    }
}

// Content of the photo step: the photo preview, the name field, the choose-photo link and the
// reason examples, either side by side on a wide window or stacked on a narrow one.
@Composable
private fun BoxWithConstraintsScope.PhotoStepContent(
    focusPhotoOnEntry: Boolean,
    photoFocus: FocusRequester,
    wideLayout: Boolean,
    photoBytes: ByteArray?,
    choosePhotoTitle: String,
    track: (String) -> Unit,
    scope: CoroutineScope,
    draft: OnboardingDraft,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    reasonField: @Composable (Modifier) -> Unit,
    name: MutableState<String>,
    showsNameField: Boolean,
    showsPromiseHeader: Boolean,
) {
    // Keyed on both arguments, so a change to either runs the request again.
    LaunchedEffect(focusPhotoOnEntry, photoFocus) {
        requestPhotoFocus(focusPhotoOnEntry, photoFocus)
    }
    // Uses the same flag as the effect above, so focus is only requested when this requester is
    // attached to the choose-photo link.
    val photoActionModifier = if (focusPhotoOnEntry) Modifier.focusRequester(photoFocus) else Modifier

    // Both conditions must hold: a caller asking for the wide layout in a 700dp-wide box still
    // gets the stacked column.
    if (wideLayout && maxWidth >= 760.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both columns have weight 1f, so each takes half of the width left after the 44dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PhotoPreview(photoBytes, isLoading.value, 200.dp, true, 330.dp)
                // The error line appears only while errorText is non-null, and pickPhoto gets the
                // same holder.
                if (errorText.value != null) {
                    Text(
                        errorText.value ?: "",
                        color = Theme.warm,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Only track, scope and draft are keys, so the cached lambda keeps the errorText
                // and isLoading holders from the first composition.
                val onChoosePhoto = remember(track, scope, draft) {
                    {
                        track("choose_photo")
                        pickPhoto(scope, errorText, isLoading, draft)
                    }
                }
                TextLinkButton(choosePhotoTitle, onChoosePhoto, photoActionModifier)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val onNameChange = remember { { value: String -> name.value = value } }
                NameBox(name.value, onNameChange)
                // The wide layout always shows the name box and the examples and ignores
                // showsNameField and showsPromiseHeader.
                ReasonExamples(draft, true)
                reasonField(Modifier.fillMaxWidth())
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The stacked layout honours both flags, unlike the wide one.
            if (showsNameField) {
                val onNameChange = remember { { value: String -> name.value = value } }
                NameBox(name.value, onNameChange)
            }
            // The last size is 280dp when the name box is shown above and 205dp when it is hidden.
            PhotoPreview(
                photoBytes,
                isLoading.value,
                200.dp,
                true,
                if (showsNameField) 280.dp else 205.dp,
            )
            if (errorText.value != null) {
                Text(
                    errorText.value ?: "",
                    color = Theme.warm,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            val onChoosePhoto = remember(track, scope, draft) {
                {
                    track("choose_photo")
                    pickPhoto(scope, errorText, isLoading, draft)
                }
            }
            TextLinkButton(choosePhotoTitle, onChoosePhoto, photoActionModifier)
            if (showsPromiseHeader) {
                ReasonExamples(draft)
            }
            reasonField(Modifier.fillMaxWidth())
        }
    }
}

/*
 * Builds the onboarding photo step and closing step in Compose. photoStepContent picks a header
 * style from showsPromiseHeader, works out the photo and button label from the draft, and passes
 * them to PhotoStepContent along with a reason-field lambda. closingStepForecast adds up the habit
 * cost for each period, for the main habit plus each extra, and then shows the forecast age next
 * to baseline life expectancy. Loading, error, name and the how-it-works toggle are MutableState
 * objects owned by the caller, so writes here are seen there.
 */
@Composable
private fun photoStepContent(
    showsPromiseHeader: Boolean,
    title: String,
    showsNameField: Boolean,
    subtitle: String?,
    savedDataWasUnreadable: Boolean,
    draft: OnboardingDraft,
    wideLayout: Boolean,
    focusPhotoOnEntry: Boolean,
    photoFocus: FocusRequester,
    track: (String) -> Unit,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    name: MutableState<String>,
    scaffold: ColumnScope,
) {
    if (showsPromiseHeader) {
        PromiseHeader(isBig = true)
    }
    if (showsPromiseHeader) {
        // In promise-header mode the pill drops its subtitle whenever the name field is shown; the
        // plain StepTitle branch always keeps it.
        QuestionPill(title = title, subtitle = if (showsNameField) null else subtitle, isBig = true)
    } else {
        StepTitle(title = title, subtitle = subtitle)
    }

    if (savedDataWasUnreadable) {
        UnreadableDataNotice()
    }

    // PhotoStepContent always gets bytes, falling back to the default photo. chooseTitle still checks
    // draft.photoBytes, so while the default photo is showing, the button says "Choose" rather
    // than "Choose a different".
    val shownPhoto = draft.photoBytes ?: DefaultReasonPhoto.bytes
    val chooseTitle = when {
        draft.photoBytes == null && showsPromiseHeader -> t("Choose your photo")
        draft.photoBytes == null -> t("Choose a photo")
        else -> t("Choose a different photo")
    }
    // Passing a lambda lets PhotoStepContent decide where the reason field is composed and with which
    // modifier.
    val reasonField: @Composable (Modifier) -> Unit = { modifier ->
        photoStepReasonField(
            draft = draft,
            wideLayout = wideLayout,
            showsPromiseHeader = showsPromiseHeader,
            modifier = modifier,
        )
    }

    // PhotoStepContent runs in this scope, so it can read the measured constraints.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        PhotoStepContent(
            focusPhotoOnEntry = focusPhotoOnEntry,
            photoFocus = photoFocus,
            wideLayout = wideLayout,
            photoBytes = shownPhoto,
            choosePhotoTitle = chooseTitle,
            track = track,
            scope = scope,
            draft = draft,
            isLoading = isLoading,
            errorText = errorText,
            reasonField = reasonField,
            name = name,
            showsNameField = showsNameField,
            showsPromiseHeader = showsPromiseHeader,
        )
    }
}

@Composable
private fun photoStepReasonField(
    draft: OnboardingDraft,
    wideLayout: Boolean,
    showsPromiseHeader: Boolean,
    modifier: Modifier,
) {
    // The reason is written straight into the draft; the wide layout gives it room for more lines.
    OutlinedTextField(
        value = draft.reason,
        onValueChange = { draft.reason = it },
        modifier = modifier,
        placeholder = { Text(t("Your reason, in your words"), color = Theme.textSecondary) },
        singleLine = !wideLayout,
        colors = setupFieldColors(),
    )
}

/** The card shown when the saved data could not be read. */
@Composable
private fun UnreadableDataNotice() = Card { SavedDataErrorCard() }

@Composable
private fun closingStepButton(onContinue: () -> Unit, scaffold: ColumnScope) {
    PrimaryButton(t("Continue"), onClick = onContinue)
}

/** Toggles "how this works" and tracks each time it is opened. */
private fun toggleHowItWorks(
    track: (String) -> Unit,
    howItWorksOpen: MutableState<Boolean>,
) {
    // The new value is computed before it is written, so only a closed-to-open change is tracked;
    // closing is never tracked.
    val opening = !howItWorksOpen.value
    howItWorksOpen.value = opening
    if (opening) track("how_this_works")
}

@Composable
private fun closingStepForecast(
    draft: OnboardingDraft,
    forecast: Forecast,
    visibilityScope: AnimatedVisibilityScope,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The whole money section is skipped when the draft has no pack price.
        draft.pricePerPack?.let { pack ->
            Text(t("And the money you keep"), color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Card {
                // Adds one row per HabitCostPeriod entry, in declaration order.
                HabitCostPeriod.entries.forEach { p ->
                    val core = MoneySaved.habitCost(draft.cigarettesPerDay, pack, draft.cigarettesPerPack, p)
                    // An extra with no price counts as 0.0, and an empty extras list sums to 0.
                    // For example, a core of 10.0 with no extras gives Format.money(10.0).
                    val extras = draft.extras.sumOf { MoneySaved.habitCost(it.baselinePerDay, it.pricePerPack ?: 0.0, it.unitsPerPack, p) }
                    ValueRow(p.label(), Format.money(core + extras))
                }
            }
        }

        // The positional placeholders %1$s and %2$s take the formatted forecast age and the
        // baseline, in that order.
        Text(
            t("On current habits, the numbers point to about %1\$s. Average life expectancy for someone your age and sex is %2\$s.", Format.durationYears(forecast.forecastAge), Format.durationYears(forecast.baselineLifeExpectancy)),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            t("None of this is fixed. The number moves with what you do. An unlogged day counts as a usual smoking day, which is the honest assumption, and you can correct that day any time you check in."),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

// Ends the loading state, then stores the normalized photo or shows why normalization failed.
internal fun applyPickResult(
    result: DesktopImageNormalizationResult?,
    draft: OnboardingDraft,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
) {
    // Cleared before branching, so every outcome, null included, ends loading.
    isLoading.value = false
    if (result is DesktopImageNormalizationResult.Success) {
        draft.photoBytes = result.jpegBytes
        return
    }
    // Null matches neither branch, leaving the photo and error text unchanged.
    if (result is DesktopImageNormalizationResult.Failure) {
        errorText.value = result.reason
    }
}

/*
 * Builds the closing, milestones and check-in screens of desktop onboarding, each wrapped in
 * OnboardingScaffold with one PrimaryButton footer that calls onContinue. The closing screen
 * computes a forecast from the shared OnboardingDraft, gives the draft and its goalYears to the
 * hero, and offers a collapsible explanation whose panel reuses that same forecast. The check-in
 * screen writes edits straight into the draft, so the values stay on the object the caller passed
 * in.
 */
@Composable
private fun ClosingStep(draft: OnboardingDraft, onContinue: () -> Unit) {
    // Keyed on draft, so the forecast is recomputed only when a draft unequal to the previous key
    // arrives, not on every recomposition.
    val forecast = remember(draft) { ForecastCalculator(LifeTableChoiceDisplay.choiceFor(null).table).forecast(draft.makeProfile()) }
    val goalYears = forecast.recoverableYears
    val track: (String) -> Unit = LocalSetupTrack.current
    // Starts collapsed and survives recomposition. The click handler and the arrow glyph both read
    // it.
    val howItWorksOpen = remember { mutableStateOf(false) }
    OnboardingScaffold(footer = { PrimaryButton(t("Start your quit"), onClick = onContinue) }) {
        WinBackHero(draft, goalYears)
        Text(
            t("That\u2019s the most you could win back, from what you\u2019ve told us. You get that time by not smoking, and most of the gain comes early."),
            color = Theme.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The new value is computed before it is stored so the event is logged only on
                    // opening. Closed then clicked gives opening = true and one event; a second
                    // click gives false and no event.
                    val opening = !howItWorksOpen.value
                    howItWorksOpen.value = opening
                    if (opening) track("how_this_works")
                }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                t("How this works"),
                color = Theme.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(if (howItWorksOpen.value) "\u2304" else "\u203a", color = Theme.textPrimary, fontSize = 20.sp)
        }
        // The plain AnimatedVisibility, not the ColumnScope overload.
        androidx.compose.animation.AnimatedVisibility(visible = howItWorksOpen.value) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(t("How your years build"), color = Theme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        t("We start with the lost years that follow from smoking \u2014 the ones you\u2019ve already given up. Each day you don\u2019t smoke returns real time of your own, and that time is yours from that day on: earlier days only grow the total, and staying strong keeps it. Earn it day by day and you get the whole of it."),
                        color = Theme.textSecondary, fontSize = 13.sp,
                    )
                }
                // Gets the forecast computed above instead of deriving a second one from the
                // draft.
                closingStepForecast(draft, forecast, this@AnimatedVisibility)
            }
        }
    }
}


// Milestones

@Composable
fun MilestonesStep(onContinue: () -> Unit, buttonTitle: String = t("Continue")) {
    // The footer label defaults to the translated "Continue", and callers can pass their own.
    OnboardingScaffold(footer = { PrimaryButton(buttonTitle, onClick = onContinue) }) {
        StepTitle(
            t("Milestones"),
            "Small victory after small victory. We'll mark each one as it arrives, so you can see how far you've come.",
        )
        // The style choices, as in the compiled step (StepTitle, then MilestoneStyleChoices).
        com.ixdetix.desktop.today.MilestoneStyleChoices()
    }
}

/*
 * Wraps composable content so that windows larger than a 1100 by 760 dp baseline render it bigger,
 * by overriding the density it sees.
 */
/** Grows the content with the window by scaling the density between 1 and 1.6 times. */
@Composable
fun ScaledForLargeWindow(content: @Composable () -> Unit) {
    BoxWithConstraints {
        val density = LocalDensity.current
        // The tighter axis decides: at 1650 by 912 dp, width gives 1.5 and height 1.2, so the
        // factor is 1.2, while smaller windows stay at 1.
        val factor = min(maxWidth.value / 1100f, maxHeight.value / 760f).coerceIn(1f, 1.6f)
        // Keeping fontScale lets text grow only through the scaled density.
        CompositionLocalProvider(LocalDensity provides Density(density.density * factor, density.fontScale)) {
            content()
        }
    }
}

/*
 * Supplies small onboarding building blocks: a row for a single item, an uppercase group label,
 * and a helper that loads saved data into an OnboardingDraft. The composables only read colours
 * from Theme and hold no state. fillFromSaved overwrites the draft's fields from an AppModel, so
 * any edits made to the draft before the call are replaced.
 */
@Composable
fun LostLine(title: String, detail: String) {
    // Places a 20dp close icon tinted Theme.warm 10dp to the left of a column that stacks the
    // title above a smaller detail line.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            Icons.Filled.Close,
            null,
            tint = Theme.warm,
            modifier = Modifier.size(20.dp),
        )
        Column {
            Text(title, color = Theme.textPrimary, fontSize = 14.sp)
            Text(detail, color = Theme.textSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun GroupLabel(text: String) {
    // Locale.ROOT keeps the uppercasing the same on every device locale.
    Text(
            text.uppercase(Locale.ROOT),
            modifier = Modifier.padding(top = 6.dp),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
    )
}

// ──────────────────────────────── premium ────────────────────────────────

/**
 * The [PremiumFeature] set offered on desktop: every feature, except app lock on Linux.
 */
private fun getDesktopFeatures(): List<PremiumFeature> =
    PremiumFeature.entries.filter { !(it == PremiumFeature.APP_LOCK && DesktopOs.isLinux) }


/** Copies the persisted [AppModel] into the draft. */
fun OnboardingDraft.fillFromSaved(appModel: AppModel) {
    // The profile fields are copied only when a profile exists; otherwise the draft keeps its
    // current values for them.
    appModel.profile?.let { p ->
        extras = p.extras
        age = p.currentAge
        sex = p.sex
        // Values below 1.0, negatives included, become 0; anything else is truncated, so 2.9 gives
        // 2.
        yearsSmoking =
            if (p.yearsSmoking < 1.0) 0 else p.yearsSmoking.toInt()
        cigarettesPerDay = p.baselineCigarettesPerDay
        // A saved profile answered years and age, so a replay doesn't ask them again.
        answeredYears = true
        answeredAge = true
    }
    // The fields from here on are copied whether or not a profile exists.
    photoBytes = appModel.photoBytes
    // A missing caption becomes an empty string.
    reason = appModel.reasonCaption ?: ""
    pricePerPack = appModel.settings.pricePerPack
    currencyCode = appModel.currencyCode
    cigarettesPerPack = appModel.settings.cigarettesPerPack
    reminderTime = appModel.settings.dailyReminderTime
}

/*
 * Provides small private composables for the desktop onboarding flow: a currency picker slot, a
 * currency symbol label, the milestone-style step, and the body of the card shown when saved data
 * could not be read. Each one only arranges shared widgets and passes every visible string through
 * t. The two ColumnScope receivers mean those bodies stack vertically inside a caller's Column.
 */
/**
 * The currency-picker select slot used by the onboarding flow.
 */
@Composable
private fun CurrencyPickerSlot(
    code: String,
    onSelect: (String) -> Unit,
) {
    // Forwards the code and callback unchanged and always passes false as the third argument.
    CurrencyDropdown(code, onSelect, false)
}


/**
 * Card body shown when the saved data could not be read.
 */
@Composable
private fun ColumnScope.SavedDataErrorCard() {
    Text(
        t("Your saved data could not be read"),
        color = Theme.textPrimary,
        fontWeight = FontWeight.SemiBold,
    )
    // Secondary colour, 13sp and 6dp top padding set this explanation apart from the bold heading
    // above it.
    Text(
        t("Nothing has been deleted. The unreadable file has been kept beside the new one so a mistake can be looked into. Get in touch and I will try to recover the file."),
        color = Theme.textSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/*
 * Holds the field bodies for two onboarding steps, each drawn inside a Card and writing the user's
 * choices straight into the shared OnboardingDraft. Each callback is remembered with draft as a
 * key, so the same lambda is reused until a different draft is passed in.
 */

/** Body for the reminder step: the time the daily check-in reminder fires. */
@Composable
private fun ColumnScope.CheckInsFields(draft: OnboardingDraft) {
    Card {
        // The field hands back the time as a String, which is stored in draft.reminderTime without
        // parsing here.
        TimeOfDayField(
            t("Reminder"),
            t("When the daily check-in reminder arrives."),
            draft.reminderTime,
            tag = "reminder_time",
            onChange = remember(draft) { { it: String -> draft.reminderTime = it } },
        )
    }
}

/**
 * Body for the app-lock step: the app lock toggle, which only takes effect when [allowsAppLock]
 * is true, and, when on, a Lock after picker.
 */
@Composable
private fun ColumnScope.AppLockFields(draft: OnboardingDraft, allowsAppLock: Boolean) {
    // Remembered once, so the lambda stays the same object and works as a stable key for the
    // toggle callback.
    val track = remember { { _: String -> } }
    val available = allowsAppLock
    Card {
        // When allowsAppLock is false, toggling neither calls track nor changes draft, so
        // wantsAppLock keeps its prior value.
        SwitchRow(
            t("App lock"),
            draft.wantsAppLock,
            onCheckedChange = remember(track, draft) {
                { on: Boolean -> if (available) { track(if (on) "app_lock_on" else "app_lock_off"); draft.wantsAppLock = on } }
            },
        )
        // The picker is shown only while wantsAppLock is true.
        if (draft.wantsAppLock) {
            LockAfterPicker(
                draft.appLockRelock,
                Modifier.padding(top = 16.dp),
                onSelect = remember(draft) { { it: AppLockRelock -> draft.appLockRelock = it } },
            )
        }
    }
}
