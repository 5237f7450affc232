/*
 * Builds the title block for the progress screen from a profile name alone, with no shared state.
 * The possessive lookup from ProfileNameRules picks both the first line's text and its color. The
 * fixed, localized heading goes beneath it, and both lines use the display serif at 32sp.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.FitWords
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.i18n.t

/**
 * A two-line title: the profile's possessive name over "Progress".
 * Falls back to "Your" / "Progress" when the name has no possessive form.
 */
@Composable
private fun ProgressStatsCard(name: String) {
    // The name line fills the width, so FitWords can shrink it from 32sp down to 12sp. The heading
    // keeps 32sp and is cut to one line. The possessive is looked up twice, once for the text and
    // once for the color, so both choices follow the same null check.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In the accent color; without a possessive form it falls back to "Your"
        // in the primary text color.
        FitWords(
            ProfileNameRules.possessive(name) ?: t("Your"),
            modifier = Modifier.fillMaxWidth(),
            fontSize = 32.sp,
            color = if (ProfileNameRules.possessive(name) != null) Theme.accentInk else Theme.textPrimary,
            fontWeight = FontWeight.Medium,
            lineHeight = 38.sp,
            minFontSize = 12.sp,
            fontFamily = Theme.displaySerif,
            uppercase = false,
        )
        // Single-line heading under the name.
        Text(
            t("Progress"),
            color = Theme.textPrimary, fontSize = 32.sp, fontWeight = FontWeight.Medium,
            fontFamily = Theme.displaySerif,
            maxLines = 1,
            modifier = Modifier.semantics { heading() },
        )
    }
}
