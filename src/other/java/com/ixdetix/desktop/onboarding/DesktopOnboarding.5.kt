/*
 * Two onboarding steps are built on OnboardingScaffold, each putting its continue control in the
 * top area and its body in the bottom area. PhotoStep owns the typed name and a loading flag and
 * hands them, with setters, to PhotoStepCard, so the card changes this state only through those
 * callbacks. ClosingStep derives a forecast and a lifetime goal from the draft's profile fields
 * and shows them beside explanatory text and a collapsible breakdown. Both steps read the active
 * setup track from LocalSetupTrack.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import com.ixdetix.domain.ForecastCalculator
import com.ixdetix.domain.lifetimeGoalYears
import com.ixdetix.format.LifeTableChoiceDisplay
import com.ixdetix.format.i18n.t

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
    var name by remember { mutableStateOf(ProfileName.get()) }
    // Set and cleared by the card's onLetterStarted and onLetterFinished callbacks, then fed back
    // to the card as isExtracting.
    var isLoading by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val track = LocalSetupTrack.current
    // This scope is tied to the step's composition. Coroutines the card launches through
    // extractScope are cancelled when the step leaves composition.
    val scope = rememberCoroutineScope()
    // A single requester is kept across recompositions, so the card can use it for
    // focusPhotoOnEntry without getting a new instance each frame.
    val photoFocus = remember { FocusRequester() }
    // Wide layout only when both the promise header and the name field are shown.
    val wideLayout = showsPromiseHeader && showsNameField
    // In the wide layout the card gets width 960.dp and max width 680.dp. Otherwise both values
    // are 760.dp.
    OnboardingScaffold(
        cardWidth = if (wideLayout) 960.dp else 760.dp,
        cardMaxWidth = if (wideLayout) 680.dp else 760.dp,
        showsPromiseHeader = showsPromiseHeader,
        topContent = {
            if (showsNameField) {
                // Recomputed on every recomposition from the current field text. Null or
                // whitespace-only input gives "", which disables the button. For example, "  ab  "
                // becomes "ab".
                val trimmed = name?.trim().orEmpty()
                // The trimmed name is saved through ProfileName.set before onContinue runs, so the
                // saved value is in place when control moves on. The non-empty check repeats the
                // enabled rule as a guard.
                SetupTrackContinueButton(
                    enabled = trimmed.isNotEmpty(),
                    continueTitle = continueTitle,
                    draft = draft,
                    track = track,
                    onContinue = {
                        if (trimmed.isNotEmpty()) ProfileName.set(trimmed)
                        onContinue()
                    },
                )
            } else {
                // Without the name field, continuing never writes ProfileName.
                ContinuePrimaryButton(
                    title = continueTitle,
                    onClick = onContinue,
                )
            }
        },
        bottomContent = {
            PhotoStepCard(
                title = title,
                subtitle = subtitle,
                savedDataWasUnreadable = savedDataWasUnreadable,
                showsPromiseHeader = showsPromiseHeader,
                showsNameField = showsNameField,
                wideLayout = wideLayout,
                nameValue = name ?: "",
                onNameChange = { newValue -> name = newValue },
                draft = draft,
                track = track,
                photoFocusRequester = photoFocus,
                focusPhotoOnEntry = focusPhotoOnEntry,
                errorText = errorText,
                isExtracting = isLoading,
                onLetterStarted = { isLoading = true },
                onLetterFinished = { isLoading = false },
                extractScope = scope,
            )
        },
    )
}

@Composable
private fun ClosingStep(draft: OnboardingDraft, onContinue: () -> Unit) {
    // Passed to SetupTrackChosenView so the closing card reflects the chosen track.
    val track = LocalSetupTrack.current
    // Forecast and lifetime goal, recomputed whenever the profile inputs change.
    val forecast = remember(draft.age, draft.sex, draft.yearsSmoking, draft.cigarettesPerDay) {
        ForecastCalculator(LifeTableChoiceDisplay.choiceFor(null).table)
            .forecast(draft.makeProfile())
    }
    // Uses the same keys and table choice as the forecast but builds its own ForecastCalculator,
    // so the two values are cached independently.
    val goalYears = remember(draft.age, draft.sex, draft.yearsSmoking, draft.cigarettesPerDay) {
        lifetimeGoalYears(
            ForecastCalculator(
                LifeTableChoiceDisplay.choiceFor(null).table
            ),
            draft.makeProfile(),
        )
    }
    // Held by remember, so the disclosure starts collapsed again each time this step re-enters
    // composition.
    var howItWorksOpen by remember { mutableStateOf(false) }
    OnboardingScaffold(
        showsPromiseHeader = true,
        topContent = { SetupTrackContinueButton(enabled = true, onContinue = onContinue) },
        bottomContent = {
            SetupTrackChosenView(draft, track)
            Spacer(Modifier.height(28.dp))
            // Goal teaser and the comfort paragraph.
            RunningText(
                annotated = buildAnnotatedString {
                    // The %s in the template is replaced by goalYears formatted through
                    // tYearsShort.
                    appendLocalized(
                        template = t("If you hold on, your first clean year is ahead of you, with about %s to gain."),
                        value = tYearsShort(goalYears),
                    )
                },
                color = MaterialTheme.colorScheme.coralAccent,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = t("Your healthy life expectancy is simply the most years you can gain with the exhalations you have left. Counting it reveals several years you did not know you could save, and it also opens your eyes to the years you almost lost."),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.outline,
            )
            Spacer(Modifier.height(28.dp))
            // Collapsed by default.
            HowItWorksDisclosure(
                isOpen = howItWorksOpen,
                onToggle = { howItWorksOpen = !howItWorksOpen },
                numbers = forecastNumbers(forecast),
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = t("Close this and keep the forecast now. Your letter is one click away whenever you want it."),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        },
    )
}
