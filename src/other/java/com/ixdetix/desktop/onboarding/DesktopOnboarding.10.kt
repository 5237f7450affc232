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
