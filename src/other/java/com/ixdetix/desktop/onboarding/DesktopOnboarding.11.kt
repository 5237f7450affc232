/*
 * Renders the onboarding question as one of three pill styles, chosen by a string variant. The
 * default variant comes from the THE_LONG_VIEW_QUESTION_PILL environment variable, read once when
 * the top-level value is initialized, and falls back to "3" when that variable is unset. An
 * explicit argument overrides both. Each style places titleText and subtitleText inside rounded
 * shapes coloured from Theme.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme

// The question pill — style selectable via env var.
private val debugQuestionPill: String? = System.getenv("THE_LONG_VIEW_QUESTION_PILL")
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
            ) { titleText(title, titleSize, Color.White) }
            // The subtitle sits 10.dp below the pill, outside its fill.
            subtitleText(subtitle, isBig)
        }
        // 2: accent-tinted pill
        "2" -> Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Same geometry as variant 3, but the accent at 14 percent opacity is paired with
            // Theme.textPrimary instead of white text.
            Box(modifier = Modifier.clip(RoundedCornerShape(50))
                .background(Theme.accent.copy(alpha = 0.14f))
                .padding(horizontal = 28.dp, vertical = if (isBig) 18.dp else 12.dp)
            ) { titleText(title, titleSize, Theme.textPrimary) }
            subtitleText(subtitle, isBig)
        }
        // default: white card with shadow
        else -> Column(
            modifier = Modifier.fillMaxWidth()
                .shadow(14.dp, RoundedCornerShape(36.dp))
                .clip(RoundedCornerShape(36.dp)).background(Color.White)
                .padding(horizontal = if (isBig) 40.dp else 22.dp, vertical = if (isBig) 24.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { titleText(title, titleSize, Theme.textPrimary); subtitleText(subtitle, isBig) }
    }
}
