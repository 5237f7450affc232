/*
 * Builds the text pieces of the desktop onboarding walkthrough and two helpers that report
 * walkthrough events to Stats. Every visible string goes through t before it is shown. The header
 * lines are annotated strings with an accent span on their closing phrase. The tracking helpers
 * share state with their callers through MutableState: one reads the current SetupStep when a tap
 * happens, and the other writes the plan kind being bought.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.SetupStep
import com.ixdetix.format.i18n.t
import com.ixdetix.license.PlanKind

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
