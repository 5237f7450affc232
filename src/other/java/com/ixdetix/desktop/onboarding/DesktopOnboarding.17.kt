/*
 * Builds the onboarding photo step and closing step in Compose. photoStepContent picks a header
 * style from showsPromiseHeader, works out the photo and button label from the draft, and passes
 * them to photoStepBody along with a reason-field lambda. closingStepForecast adds up the habit
 * cost for each period, for the main habit plus each extra, and then shows the forecast age next
 * to baseline life expectancy. Loading, error, name and the how-it-works toggle are MutableState
 * objects owned by the caller, so writes here are seen there.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Forecast
import com.ixdetix.domain.HabitCostPeriod
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.habitCost
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import kotlinx.coroutines.CoroutineScope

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

    // photoStepBody always gets bytes, falling back to the default photo. chooseTitle still checks
    // draft.photoBytes, so while the default photo is showing, the button says "Choose" rather
    // than "Choose a different".
    val shownPhoto = draft.photoBytes ?: DefaultReasonPhoto.bytes
    val chooseTitle = when {
        draft.photoBytes == null && showsPromiseHeader -> t("Choose your photo")
        draft.photoBytes == null -> t("Choose a photo")
        else -> t("Choose a different photo")
    }
    // Passing a lambda lets photoStepBody decide where the reason field is composed and with which
    // modifier.
    val reasonField: @Composable (Modifier) -> Unit = { modifier ->
        photoStepReasonField(
            draft = draft,
            wideLayout = wideLayout,
            showsPromiseHeader = showsPromiseHeader,
            modifier = modifier,
        )
    }

    // photoStepBody receives this scope as boxScope, so it can read the measured constraints.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        photoStepBody(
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
            boxScope = this,
        )
    }
}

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
