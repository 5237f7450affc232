/*
 * Draws the onboarding promise header in one of three layouts, chosen by a variant string. The
 * default variant comes from an environment variable that is read once, when this file's top-level
 * values are first initialised. Layout C wraps the same call that the default layout makes in a
 * tinted rounded box.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme

// Debug override for the promise header variant.
private val debugPromiseHeader: String? = System.getenv("THE_LONG_VIEW_PROMISE_HEADER")

// Debug override for the question pill.
val debugQuestionPill: String? = System.getenv("THE_LONG_VIEW_QUESTION_PILL")

/**
 * When the variable is unset, the default is "A". No branch matches "A", so it falls to the plain
 * two-line path. An explicit null from a caller does the same.
 */
@Composable
fun PromiseHeader(isBig: Boolean, variant: String? = debugPromiseHeader ?: "A") {
    // This size reaches only the line-rendering paths. Variant B picks its own sizes: 20sp when
    // big, 13sp otherwise.
    val size = if (isBig) 30.sp else 28.sp
    // This style goes to both line-rendering paths. Variant B ignores it.
    val accentStyle = SpanStyle(
        color = Theme.accent,
        fontWeight = FontWeight.Medium,
        fontStyle = FontStyle.Italic,
        fontFamily = FontFamily.Serif,
    )
    // B = all-caps single line; C = the two lines in a tinted box; anything else = the plain two lines.
    when (variant) {
        "B" -> Text(
            "SMOKING TOOK YOUR TIME. YOU CAN WIN THE TIME BACK.",
            color = Theme.accent,
            fontSize = if (isBig) 20.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = if (isBig) 3.sp else 2.sp,
            textAlign = TextAlign.Center,
        )
        "C" -> Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(Theme.accent.copy(alpha = 0.12f))
                .padding(horizontal = 20.dp, vertical = if (isBig) 36.dp else 22.dp),
            contentAlignment = Alignment.Center,
        ) { PromiseHeaderLines(size, accentStyle) }
        else -> PromiseHeaderLines(size, accentStyle)
    }
}
