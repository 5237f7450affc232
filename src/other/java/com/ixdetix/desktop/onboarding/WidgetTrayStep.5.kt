/*
 * Draws small taskbar-style icons with Compose Canvas: a four-square logo, search, folder and
 * browser glyphs, and a down chevron. Each glyph paints fixed shapes into its own fixed-size
 * canvas, and TaskbarIcon gives any of them a padded, rounded 40dp slot with the content centred.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable fun BrowserGlyph() {
    Canvas(modifier = Modifier.size(22.dp)) {
        val s = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5.dp.toPx())
        drawRoundRect(Color(0xFF7A9BFF), topLeft = Offset(2.dp.toPx(), 4.dp.toPx()), size = Size(18.dp.toPx(), 14.dp.toPx()), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()), style = s)
        // The line at y 8.5 splits the outlined frame to form a title bar.
        drawLine(Color(0xFF7A9BFF), Offset(2.dp.toPx(), 8.5.dp.toPx()), Offset(20.dp.toPx(), 8.5.dp.toPx()), strokeWidth = s.width)
    }
}

@Composable private fun Chevron() {
    Canvas(modifier = Modifier.padding(horizontal = 6.dp).size(width = 12.dp, height = 8.dp)) {
        val s = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.8.dp.toPx())
        // Both strokes start at bottom centre and rise to the top corners, forming a downward V.
        drawLine(Color(0xFF8A97AB), Offset(size.width / 2f, size.height), Offset(0f, 0f), strokeWidth = s.width)
        drawLine(Color(0xFF8A97AB), Offset(size.width / 2f, size.height), Offset(size.width, 0f), strokeWidth = s.width)
    }
}
