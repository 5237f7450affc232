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

/**
 * Clipping after sizing rounds the 40dp slot's corners; the 3dp horizontal padding spaces
 * neighbouring icons 6dp apart.
 */
@Composable
private fun TaskbarIcon(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .size(40.dp)
            .clip(RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable fun WindowsLogo() {
    Canvas(modifier = Modifier.size(20.dp)) {
        // Coordinates are on a 20-unit grid scaled to the canvas, so on the 20dp canvas one unit
        // is 1dp.
        val g = size.minDimension / 20f
        fun r(x: Float, y: Float, w: Float, h: Float, c: Color) =
            drawRect(c, Offset(x * g, y * g), Size(w * g, h * g))
        // Squares of 7.8 units at 1 and 11.2 leave a 1-unit margin and a 2.4-unit gap, ending at
        // 19.
        r(1f, 1f, 7.8f, 7.8f, Color(0xFF35A8FF))
        r(11.2f, 1f, 7.8f, 7.8f, Color(0xFF5EE3A0))
        r(1f, 11.2f, 7.8f, 7.8f, Color(0xFF48D7BE))
        r(11.2f, 11.2f, 7.8f, 7.8f, Color(0xFFA8F0C8))
    }
}

@Composable fun SearchGlyph() {
    Canvas(modifier = Modifier.size(20.dp)) {
        // The same stroke's width is reused for the handle so ring and handle match in thickness.
        val g = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6.dp.toPx())
        drawCircle(Color(0xFFE9EEF5), 5.5.dp.toPx(), Offset(8f, 8f), style = g)
        drawLine(Color(0xFFE9EEF5), Offset(12.5f, 12.5f), Offset(16f, 16f), strokeWidth = g.width)
    }
}

@Composable fun FolderGlyph() {
    Canvas(modifier = Modifier.size(22.dp)) {
        drawRoundRect(Color(0xFFF5C94E), topLeft = Offset(2f, 7f), size = Size(18f, 12f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()))
        // The tab spans y 5 to 9 and overlaps the body starting at y 7, so the two shapes join
        // into one folder outline.
        drawRoundRect(Color(0xFFF5C94E), topLeft = Offset(2f, 5f), size = Size(9f, 4f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.dp.toPx()))
    }
}

@Composable fun BrowserGlyph() {
    Canvas(modifier = Modifier.size(22.dp)) {
        val s = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5.dp.toPx())
        drawRoundRect(Color(0xFF7A9BFF), topLeft = Offset(2f, 4f), size = Size(18f, 14f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()), style = s)
        // The line at y 8.5 splits the outlined frame to form a title bar.
        drawLine(Color(0xFF7A9BFF), Offset(2f, 8.5f), Offset(20f, 8.5f), strokeWidth = s.width)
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
