/*
 * Runs a desktop setup wizard in Compose: it keeps one shared OnboardingDraft and the current
 * SetupStep in remembered state, and it draws the screen for that step between an optional header
 * and a row of progress pills. Each step screen edits the same draft and calls back into advance
 * or advanceCounted. Those move forward with wrappingNext; back moves with wrappingPrevious, which
 * also receives the draft. On a fresh run (no replay), leaving the last regular step leads to the
 * PREMIUM offer, whose finish hands the draft to onFinish. During a replay, finish raises the
 * replay-save flag, which shows the replay save dialog.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.OnboardingHeader
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.SetupStep
import com.ixdetix.format.i18n.t
import com.ixdetix.license.InstallLinkSender
import com.ixdetix.license.PlanKind

// Desktop onboarding: the header, the current setup step and the progress pills.
@Composable
fun DesktopOnboardingFlow(
    replay: Replay? = null,
    existingDraft: OnboardingDraft? = null,
    onTermsAccepted: () -> Unit = {},
    savedDataWasUnreadable: Boolean = false,
    /** Step to open on instead of the first one. */
    startStep: SetupStep? = null,
    installLinkSender: InstallLinkSender,
    /** When true, skipping the offer does not start a trial. */
    isPremium: () -> Boolean = { false },
    onStartTrial: () -> Unit = {},
    onCardTrialUsed: () -> Unit = {},
    onFinish: (OnboardingDraft) -> Unit,
) {
    // The draft is remembered without keys, so it is built once per composition of this flow. It
    // prefers existingDraft, then replay.existing, then a fresh OnboardingDraft. Later changes to
    // either parameter do not replace it.
    val draft = remember {
        (existingDraft ?: replay?.existing) ?: OnboardingDraft()
    }
    // startStep is read only on first composition; after that only the navigation functions change
    // the step.
    var step by remember { mutableStateOf(startStep ?: SetupStep.first()) }
    // Holds the plan kind chosen through the offer's onBuy callback.
    var buyingKind by remember { mutableStateOf<PlanKind?>(null) }
    // Set to true by finish during a replay, in place of calling onFinish.
    var isShowingReplaySave by remember { mutableStateOf(false) }

    // On a fresh run, passing SetupStep.last jumps to PREMIUM and returns early, so
    // onTermsAccepted is not called on that move. Otherwise wrappingNext chooses the step with
    // replay in view. onTermsAccepted fires every time the step just entered is PROGRESS.
    fun advance() {
        if (step == SetupStep.last && replay == null) {
            step = SetupStep.PREMIUM
            return
        }
        step = wrappingNext(step, replay)
        if (step == SetupStep.PROGRESS) onTermsAccepted()
    }

    /** Same as [advance], but only logs the step when [counted]. */
    fun advanceCounted(counted: Boolean) {
        if (step == SetupStep.last && replay == null) {
            step = SetupStep.PREMIUM
            return
        }
        // step is reassigned before tracking, so the logged name is the step being entered, not
        // the one just finished. The early PREMIUM return above logs nothing.
        step = wrappingNext(step, replay)
        if (step == SetupStep.PROGRESS) onTermsAccepted()
        if (counted) Stats.track("onboarding_step_completed", step.name)
    }
    fun back() {
        // The previous step is derived from the draft, so going back can depend on the answers
        // given so far.
        step = wrappingPrevious(step, draft)
    }
    fun finish() {
        // Only a fresh run hands the draft to onFinish; a replay stops at the save prompt state
        // instead.
        if (replay != null) isShowingReplaySave = true else onFinish(draft)
    }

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
                onBack = ::back,
                title = setupTitle(step),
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
                    onContinue = ::advance,
                    pillIndex = pillIndexFor(step),
                    pillCount = SetupStep.dotted.size - 1,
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
                                onNext = ::advance,
                                title = t("Why do you want to quit?"),
                                subtitle = t("Pick a photo of who or what you\u2019re quitting for, and add the why."),
                                savedDataWasUnreadable = savedDataWasUnreadable,
                                true,
                                true,
                                t("Show My Recoverable Time"),
                                // Bottom inset only on a fresh Windows run.
                                bottomSafeInset = DesktopOs.isWindows() && replay == null && startStep == null,
                            )
                        SetupStep.ABOUT_YOU ->
                            WinnableTimeScreen(
                                draft = draft,
                                profileName = ProfileName.get(),
                                photo = rememberDraftPhoto(draft),
                                onContinue = ::advance,
                            )
                        // hasConfirmedCheckout is true only when the JVM system property
                        // "thelongview.planTab" equals exactly "1"; an unset property gives false.
                        SetupStep.PLAN -> SavingsPlanScreen(
                            draft = draft,
                            content = desktopOnboardingPlanContent,
                            hasConfirmedCheckout = System.getProperty("thelongview.planTab") == "1",
                            onContinue = ::advance,
                        )
                        // Reminders advance through advanceCounted with counted = false, so no
                        // step-completed event is logged here.
                        SetupStep.REMINDERS -> StayOnPlanStep(
                            draft = draft,
                            onContinue = { advanceCounted(counted = false) },
                        )
                        SetupStep.WIN_BACK -> ClosingStep(
                            draft = draft,
                            onContinue = ::advance,
                        )
                        SetupStep.WIDGETS -> WidgetTrayStep(
                            onContinue = ::advance,
                            pillIndex = pillIndexFor(step),
                            pillCount = SetupStep.dotted.size - 1,
                        )
                        SetupStep.INSTALL_LINK -> InstallLinkStep(
                            onContinue = { advanceCounted(counted = false) },
                            installLinkSender = installLinkSender,
                        )
                        SetupStep.HEARD -> LastQuestionScreen(draft, onContinue = ::advance)
                        // Both offer steps render the same FirstOfferFlow with the shared draft;
                        // its onFinish goes through finish, so replay handling applies.
                        SetupStep.PREMIUM, SetupStep.ARE_YOU_SURE -> {
                            FirstOfferFlow(
                                draft = draft,
                                prices = rememberWebPrices(),
                                onSkip = {
                                    if (!isPremium() && replay == null) {
                                        // The trial starts, and the two skip events are logged,
                                        // only when the user is not premium and this is a fresh
                                        // run. Otherwise skipping has no side effect here.
                                        onStartTrial()
                                        Stats.track("one_time_offer_skipped")
                                        Stats.track("maybe_later_tapped")
                                    }
                                },
                                onBuy = { kind ->
                                    buyingKind = kind
                                    onCardTrialUsed()
                                },
                                onFinish = { finish() },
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
    // Shown only for replays, once finish sets the flag.
    if (isShowingReplaySave && replay != null) {
        ReplaySaveDialog(replay, draft)
    }
}
