/*
 * Draws a row of weekly target bars, one per entry in targets, and below it an optional quit-day
 * row. Bar heights are scaled against the caller's top value. Reading highlight.value makes the
 * row recompose whenever the caller changes that state, and the bar at that index is drawn in full
 * accent color.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/** The week-by-week target bars with their quit-day annotation. */
@Composable
private fun ColumnScope.planStaircaseCard(quitDate: String?, targets: List<Double>, highlight: MutableState<Int>, top: Double) {
        // The row has a fixed height and aligns its children to the bottom, so bars of different
        // heights share a baseline and their labels line up underneath.
        Row(modifier = Modifier.fillMaxWidth().height(260.dp).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            targets.forEachIndexed { i, v ->
                val on = i == highlight.value
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // toInt truncates toward zero, so a target of 12.7 is shown as 12.
                    Text(v.toInt().toString(),
                        color = if (on) Theme.accent else Theme.textPrimary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Empty weeks keep a thin baseline bar; others scale to the tallest target.
                    val barHeight = when {
                        v <= 0.0 -> 30.dp
                        else -> (170.dp * (v / top).toFloat()).coerceAtLeast(44.dp)
                    }
                    Box(modifier = Modifier.fillMaxWidth().height(barHeight).clip(RoundedCornerShape(30.dp))
                        .background(if (on) Theme.accent else Theme.accent.copy(alpha = 0.22f)))
                    Spacer(Modifier.height(6.dp))
                    // Week labels are one-based, so index 0 is shown as week 1.
                    Text(t("Week %1\$d", i + 1),
                        color = if (on) Theme.accent else Theme.textSecondary, fontSize = 12.sp)
                }
            }
        }
        // The quit date string is shown exactly as passed, without any formatting.
        if (quitDate != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes the date to the row's right edge.
                Text(t("Quit day"), modifier = Modifier.weight(1f), color = Theme.textSecondary, fontSize = 14.sp)
                Text(quitDate, color = Theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            }
        }
}
