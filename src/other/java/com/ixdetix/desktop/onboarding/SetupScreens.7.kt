/*
 * Builds the onboarding setup screens for where the user heard about the app and the pack price,
 * plus the tappable chips that suggest a reason. Each screen reads the event tracker from
 * LocalSetupTrack and passes it into its right-hand slot, so events fire only when an enclosing
 * composition provides a tracker. Every piece reads and writes the same OnboardingDraft, which is
 * how answers carry from screen to screen.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.WindowsHello
import com.ixdetix.domain.HeardAbout
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

// Event tracker for the setup screens; does nothing unless a caller provides one.
private val LocalSetupTrack: ProvidableCompositionLocal<(String) -> Unit> = compositionLocalOf { {} }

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
    OnboardingScaffold(
        big = true,
        topSlot = { LastQuestionTop(draft, onContinue) },
        rightSlot = { LastQuestionOptions(
            options = options,
            draft = draft,
            track = track,
        ) },
    )
}

// The price field starts from the saved pack price in Format's edit shape,
// blank when none is set.
@Composable
fun YourMoneyScreen(draft: OnboardingDraft, onContinue: () -> Unit) {
    val track = LocalSetupTrack.current
    // The remembered text is seeded only once, so later changes to draft.pricePerPack do not reset
    // what the user is typing.
    val priceText = remember { mutableStateOf(draft.pricePerPack?.let { Format.priceForEditing(it) } ?: "") }
    // This sets the shared Format currency on every recomposition, before the scaffold draws its
    // slots, so the price shown and edited follows the draft's currency.
    Format.currencyCode = draft.currencyCode
    OnboardingScaffold(
        big = true,
        topSlot = { YourMoneyTop(draft, onContinue) },
        rightSlot = { YourMoneyPrice(draft, track, priceText) },
    )
}

// Tapping an example fills an empty reason directly; otherwise it is held as
// pending so the user can confirm replacing what they wrote.
@Composable
@Suppress("LongParameterList")
private fun ReasonExamplesItems(
    examples: List<String>,
    track: (String) -> Unit,
    draft: OnboardingDraft,
    pending: MutableState<String>,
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
