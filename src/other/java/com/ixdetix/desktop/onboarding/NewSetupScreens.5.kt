/*
 * Builds the onboarding step that holds the savings and plan tabs. SavingsPlanScreen keeps which
 * tab is shown and passes the tab, a readiness flag and today's date down to the content and
 * footer. TabButton draws one cell of the tab strip and can tint itself green when guided.
 * chartHeight scales a chart's height to the window's height, and whole formats rounded money
 * amounts.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.DayKey
import com.ixdetix.format.Format
import java.time.LocalDate

// The green of the onboarding guidance highlight, also used to tint guided tab buttons.
private val GuideGreen = Color(0xFF34BE70)
