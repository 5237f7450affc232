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
