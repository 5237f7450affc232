/*
 * Maps setup steps, plan choices and where-heard sources to fixed English analytics labels, and
 * builds each step's localized title, personalised with the profile name when one is set. Screens
 * report through LocalSetupTrack, which does nothing unless a caller provides a callback. A
 * non-null title from setupTitle is meant to be shown in SetupTitlePill.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.WindowsHello
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.domain.HeardAbout
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.domain.SetupStep
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/** Setup analytics callback; a no-op unless provided. */
val LocalSetupTrack: ProvidableCompositionLocal<(String) -> Unit> = compositionLocalOf { {} }

/** Screen reached-labels (stable English). */
fun SetupStep.analyticsName(): String = when (this) {
    SetupStep.WHY -> "why"
    SetupStep.ABOUT_YOU -> "about_you"
    SetupStep.PLAN -> "plan"
    SetupStep.WIN_BACK -> "win_back"
    SetupStep.REMINDERS -> "reminders"
    SetupStep.WIDGETS -> "widgets"
    SetupStep.INSTALL_LINK -> "install_link"
    // HEARD reports as "last_question", which matches its on-screen title rather than its enum
    // name.
    SetupStep.HEARD -> "last_question"
    // PREMIUM reports as "offer", not its enum name.
    SetupStep.PREMIUM -> "offer"
    SetupStep.ARE_YOU_SURE -> "are_you_sure"
}

/** Plan-choice labels (stable English). */
fun SetupPlanChoice.analyticsName(): String = when (this) {
    SetupPlanChoice.FOUR_WEEKS -> "four_weeks"
    SetupPlanChoice.SIX_WEEKS -> "six_weeks"
    SetupPlanChoice.CUSTOM -> "custom"
    SetupPlanChoice.QUIT_TODAY -> "quit_today"
}

/** Where-heard labels: a few sources get fixed labels, the rest send their raw value. */
fun com.ixdetix.domain.HeardAbout.cardAnalyticsName(): String = when (this) {
    com.ixdetix.domain.HeardAbout.APPSTORE -> "store_search"
    com.ixdetix.domain.HeardAbout.WEBSITE -> "website"
    // TWITTER reports as "x"; every source not listed falls through to its raw value.
    com.ixdetix.domain.HeardAbout.TWITTER -> "x"
    else -> raw
}

/** Possessive form of the name (or the name itself), with typographic apostrophes. */
private fun possessive(name: String): String =
    (ProfileNameRules.possessive(name) ?: name).replace("'", "’")

/** Title for the given setup step, or null when the step has none. */
@Composable
fun setupTitle(step: SetupStep): String? {
    // The name is read once per call, and an empty name selects the impersonal wording in each
    // branch below.
    val name = ProfileName.get()
    return when (step) {
        // If ProfileNameRules.possessive returns "Sam's", possessive() turns it into "Sam’s",
        // giving "Sam’s\nwinnable time"; a null result falls back to the bare name.
        SetupStep.ABOUT_YOU -> if (name.isEmpty()) t("Winnable time") else t("%1\$s\nwinnable time", possessive(name))
        SetupStep.PLAN -> if (name.isEmpty()) t("Walk Down Plan\n& savings") else t("%1\$s\nWalk Down Plan & savings", possessive(name))
        // This branch uses the plain name with a comma, not the possessive form.
        SetupStep.WIN_BACK -> if (name.isEmpty()) t("Your time is waiting") else t("%1\$s, your time is waiting", name)
        // REMINDERS returns null, like the else branch, so it has no title.
        SetupStep.REMINDERS -> null
        SetupStep.HEARD -> t("Last Question")
        else -> null
    }
}

@Composable
fun SetupTitlePill(title: String, modifier: Modifier = Modifier) {
    // clip comes before background so the fill follows the rounded corners, and padding comes
    // after so the text sits inside the pill.
    Text(
        title,
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Theme.accent)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        color = Theme.onAccent,
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

/*
 * Shows a fixed list of translated example reasons as chips and asks for confirmation in a dialog
 * once one is picked. A remembered pending value links the chips to the dialog: the chip helper
 * receives it, and the dialog shows only while reading it gives a non-null example. Both the chips
 * and the dialog buttons get the tracking callback and the draft.
 */
@Composable
fun ReasonExamples(draft: OnboardingDraft, centeredWrap: Boolean = false) {
    // Read once per composition. It falls back to a no-op when no provider sets it.
    val streamTrack = LocalSetupTrack.current
    val examples = listOf(
        t(
            "To walk my daughter down the aisle"
        ),
        t("To see my kids grow up"),
        t("To hike without stopping"),
        t("For my health"),
        t("To breathe easier"),
        t("To save for a trip"),
        t("For my partner"),
        t("To feel in control")
    )
    // Remembered so a pending pick survives recomposition. Null means no dialog is shown.
    val pending = remember { mutableStateOf<String?>(null) }
    // Wrapped in one lambda so both layouts render the same chips with the same state.
    val content: @Composable () -> Unit = {
        ReasonExamplesItems(examples, streamTrack, draft, pending)
    }
    if (centeredWrap) {
        // FlowRow so the chips wrap and center instead of scrolling horizontally.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Runs in the FlowRow scope with the chip content.
            ReasonExamplesFlow(content)
        }
    } else {
        // Single horizontally scrolling row of chips.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) { content() }
    }
    val example = pending.value
    // The dialog is composed only for a non-null example. Dismissing it passes null to setPending.
    if (example != null) {
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = {
                ReasonExamplesReplaceButton(streamTrack, draft, example, pending)
            },
            dismissButton = { ReasonExamplesKeepButton(streamTrack, pending) },
            title = { Text(t("Use this as your reason?")) },
        )
    }
}

/*
 * Renders two onboarding previews from the same OnboardingDraft: a large hero card that shows the
 * win-back amount over the reason photo, and a mock daily-reminder notification. Both composables
 * use the draft's photo bytes when present and the bundled default otherwise, decode them with
 * rememberDecodedPhoto, and drop the image if decoding yields null. The hero formats goalYears for
 * display. The reminder personalises its body text with the profile name and shows the draft's
 * push error when one is set.
 */
/**
 * The win-back hero — the reason photo framed by the user's personal win-back amount.
 * Uses the chosen photo, else the bundled default.
 */
@Composable
fun WinBackHero(draft: OnboardingDraft, goalYears: Double) {
    // A photo the user picked always takes precedence, and the bundled default is used only when
    // the draft holds no bytes.
    val photoBytes = draft.photoBytes ?: DefaultReasonPhoto.bytes
    val photo = rememberDecodedPhoto(photoBytes)

    Box(
        modifier = Modifier.fillMaxWidth().height(380.dp).clip(RoundedCornerShape(28.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // If decoding yields null, the image is skipped and only the dark panel is drawn inside
        // the rounded, clipped box.
        if (photo != null) {
            // Crop scales the photo to cover the whole 380dp box and trims the overflow instead of
            // letterboxing it, and the box's 28dp clip rounds the corners.
            Image(photo, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Frosted panel anchored bottom-center — the win-back amount over the photo.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(10.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.Black.copy(alpha = 0.42f))
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The panel's modifiers apply in order: the first 10dp padding insets the panel from
            // the hero edge before clipping and filling, and the final 18dp padding spaces these
            // texts inside the dark fill.
            Text(
                t("TIME YOU CAN WIN BACK"),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 2.sp,
            )
            // goalYears is formatted by Format.durationYears, and the 56sp size makes it the
            // dominant element of the hero.
            Text(
                Format.durationYears(goalYears),
                color = Color.White,
                fontSize = 56.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(t("That starts today."), color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        }
    }
}

/*
 * Builds the onboarding setup screens for where the user heard about the app and the pack price,
 * plus the tappable chips that suggest a reason. Each screen reads the event tracker from
 * LocalSetupTrack and passes it into its right-hand slot, so events fire only when an enclosing
 * composition provides a tracker. Every piece reads and writes the same OnboardingDraft, which is
 * how answers carry from screen to screen.
 */
// Where the user heard about the app. Windows installs from outside the
// Microsoft Store offer the website; everything else offers store search
// (Microsoft Store on Windows, the software center elsewhere).
@Composable
fun LastQuestionScreen(draft: OnboardingDraft, onContinue: () -> Unit) {
    val track = LocalSetupTrack.current
    val windows = WindowsHello.isWindows()
    // Exactly one of WEBSITE or APPSTORE makes the list, so it always has eight options. A
    // Microsoft Store install on Windows gets "Microsoft Store search", and any non-Windows system
    // gets "Software center search".
    val website = windows && !Stats.isMicrosoftStoreInstall
    val options = listOf(
        HeardAbout.REDDIT to t("Reddit"),
        HeardAbout.FRIEND to t("A friend or family member"),
        HeardAbout.DOCTOR to t("My doctor or a health professional"),
        HeardAbout.TWITTER to t("X"),
        HeardAbout.GOOGLE to t("Google"),
        HeardAbout.AI to t("Claude, ChatGPT or AI search"),
        if (website) HeardAbout.WEBSITE to t("The Long View Website")
        else HeardAbout.APPSTORE to
            (if (windows) t("Microsoft Store search")
             else t("Software center search")),
        HeardAbout.OTHER to t("Something else"),
    )
    LastQuestionContent(draft, options, onContinue, track)
}


// Tapping an example fills an empty reason directly; otherwise it is held as
// pending so the user can confirm replacing what they wrote.
@Composable
@Suppress("LongParameterList")
private fun ReasonExamplesItems(
    examples: List<String>,
    track: (String) -> Unit,
    draft: OnboardingDraft,
    pending: MutableState<String?>,
) {
    // One chip is drawn per example, in list order, and each chip is limited to a single line.
    for (text in examples) {
        Text(
            text = text,
            color = Theme.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier
                .clip(CircleShape)
                .background(Theme.accent.copy(alpha = 0.12f))
                .clickable {
                    // The event fires on every tap, before the code picks between the fill and the
                    // pending branch.
                    track("example_tapped")
                    // isBlank treats a whitespace-only reason as empty, so it is overwritten. A
                    // later tap on a non-empty reason replaces any earlier pending example.
                    if (draft.reason.isBlank()) draft.reason = text
                    else pending.value = text
                }
                .padding(horizontal = 14.dp, vertical = 9.dp),
        )
    }
}

/**
 * The FlowRowScope receiver allows calls only inside a FlowRow, but content is invoked without
 * that scope.
 */
@Composable
private fun FlowRowScope.ReasonExamplesFlow(content: @Composable () -> Unit) {
    content()
}

/*
 * Compose pieces for the onboarding setup screens: buttons that settle a pending reason example,
 * dropdown menu rows, a continue button and the name field. Each click handler logs a tracking
 * event through the passed-in track function, then changes the shared OnboardingDraft or a
 * MutableState owned by the caller. Handlers are wrapped in remember, keyed on their inputs, so
 * recompositions reuse the same lambda.
 */
/**
 * The lambda is rebuilt when track, draft or example changes, so it always writes the example
 * currently shown.
 */
@Composable
private fun ReasonExamplesReplaceButton(
    track: (String) -> Unit,
    draft: OnboardingDraft,
    example: String,
    pending: MutableState<String?>,
) {
    // Replace the current reason with the example and clear the pending choice.
    val onClick =
        remember(track, draft, example) {
            {
                track("example_replace")
                draft.reason = example
                // Both this button and the keep button end by setting pending to null, so either
                // choice leaves the same state.
                pending.value = null
            }
        }
    TextButton(onClick = onClick) { ExampleReplaceLabel() }
}

/**
 * Leaves draft.reason unchanged; it only logs the choice and clears pending.
 */
@Composable
private fun ReasonExamplesKeepButton(
    track: (String) -> Unit,
    pending: MutableState<String?>,
) {
    val onClick =
        remember(track) {
            {
                track("example_keep_mine")
                pending.value = null
            }
        }
    TextButton(onClick = onClick) { ExampleKeepLabel() }
}

@Composable
private fun ExampleReplaceLabel() = Text(t("Replace"))

@Composable
private fun ExampleKeepLabel() = Text(t("Keep mine"))

/*
 * Renders the onboarding question asking where the user heard about the app as a column of answer
 * cards, two per row. The chosen answer lives only in draft.heardAbout: a card click writes it,
 * each card reads it back to pick its colours, and the continue button reads it to decide whether
 * it is enabled. onContinue takes no argument, so whatever runs next must read the answer from the
 * same draft.
 */
/**
 * "How did you hear about The Long View?" The answers are shown as tap cards,
 * two per row; the continue button stays disabled until one is picked.
 */
@Composable
private fun LastQuestionContent(
    draft: OnboardingDraft,
    options: List<Pair<HeardAbout, String>>,
    onContinue: () -> Unit,
    track: (String) -> Unit,
) {
    // The button is disabled while draft.heardAbout is null, so onContinue cannot fire before some
    // card has been clicked.
    OnboardingScaffold(
        footer = {
            PrimaryButton(
                t("Win Back My Time"),
                enabled = draft.heardAbout != null,
                onClick = onContinue,
            )
        },
    ) {
        // Decorative icon: a null contentDescription keeps it out of accessibility announcements.
        Image(
            painter = painterResource("app_icon.png"),
            contentDescription = null,
            modifier = Modifier.size(110.dp).clip(RoundedCornerShape(24.dp)).align(Alignment.CenterHorizontally),
        )
        // The replace only matches when the translated string contains the exact English "The Long
        // View"; otherwise the text passes through unchanged.
        Text(
            // The spaces inside "The Long View" are non-breaking so the name
            // is never split across lines.
            text = t("How did you hear about The Long View?").replace("The Long View", "The\u00A0Long\u00A0View"),
            modifier = Modifier.fillMaxWidth(),
            color = Theme.textPrimary,
            fontSize = 26.sp,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            lineHeight = 32.sp,
        )

        // chunked(2) with five options yields rows of 2, 2 and 1; the lone card's weight(1f)
        // stretches it across the full row width. An empty list draws no rows.
        options.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { (option, label) ->
                    val selected = draft.heardAbout == option
                    // The lambda is rebuilt only when draft, option or track change; it stores the
                    // answer before sending the "pick_" event.
                    val onClick = remember(draft, option, track) {
                        { draft.heardAbout = option; track("pick_${option.cardAnalyticsName()}") }
                    }
                    // clip comes before background and clickable so both the fill and the click
                    // ripple follow the rounded corners. With Alignment.Top, a card with a longer
                    // label can grow taller than its row neighbour.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 84.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (selected) Theme.accent else Theme.cardBackground)
                            .clickable(onClick = onClick)
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Text colour flips with selection so the label stays readable against the
                        // accent fill.
                        Text(
                            text = label,
                            color = if (selected) Theme.onAccent else Theme.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
