/*
 * Renders the onboarding question asking where the user heard about the app as a column of answer
 * cards, two per row. The chosen answer lives only in draft.heardAbout: a card click writes it,
 * each card reads it back to pick its colours, and the continue button reads it to decide whether
 * it is enabled. onContinue takes no argument, so whatever runs next must read the answer from the
 * same draft.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.HeardAbout
import com.ixdetix.format.i18n.t

/**
 * "How did you hear about The Long View?" The answers are shown as tap cards,
 * two per row; the continue button stays disabled until one is picked.
 */
@Composable
private fun LastQuestionScreen(
    draft: OnboardingDraft,
    options: List<Pair<HeardAbout, String>>,
    onContinue: () -> Unit,
    track: (String) -> Unit,
) {
    // The button is disabled while draft.heardAbout is null, so onContinue cannot fire before some
    // card has been clicked.
    OnboardingScaffold(
        bottom = {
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
