/*
 * Lays out the onboarding "Stay on Plan" screen as a preview of the app's daily check-in, using a
 * reason card over an optional photo and a mock reminder notification. The caller supplies the
 * draft, the images, the reminder text, two state holders and the composable slots for buttons and
 * hints. The wide form uses two equal columns, and the narrow form uses one column. Reading
 * phase.value during composition makes the card recompose into its "checked in" figures once phase
 * reaches 2. appear only drives a graphics layer that slides the notification in.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Fills the small dot shown beside "Checked in today", which appears only when phase is 2 or more.
 */
private val GuideGreen = Color(0xFF34BE70)
/**
 * Text colour of the white delta pill that appears above the totals when phase is 2 or more.
 */
private val ZeroGreen = Color(0xFF2E7D5B)
