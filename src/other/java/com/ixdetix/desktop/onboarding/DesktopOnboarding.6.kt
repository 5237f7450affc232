/*
 * Onboarding building blocks for the desktop app: a photo preview box, translated labels for how
 * the user heard about the app and for habit-cost periods, a per-day count formatter, shared
 * outlined text field colours, a label/value row and a milestones step. Every user-facing string
 * passes through t(), so the English text shown is what gets looked up for translation. The
 * composables draw colours and shapes from Theme, so they follow the app's card styling.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.domain.HabitCostPeriod
import com.ixdetix.domain.HeardAbout
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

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

@Composable
fun MilestonesStep(onContinue: () -> Unit, buttonTitle: String = t("Continue")) {
    // The scaffold body is only an 8.dp spacer, so the step shows little beyond the call-to-action
    // button, which calls onContinue.
    OnboardingScaffold(bottomBar = { OnboardingCta(title = buttonTitle, onClick = onContinue) }) {
        Spacer(Modifier.height(8.dp))
    }
}
