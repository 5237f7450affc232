/*
 * Draws small fixed-size icons with Compose Canvas: an upward chevron, an outlined box split by
 * dividers, three concentric arcs over a dot, and a speaker shape with one sound arc. Each
 * composable stands alone and shares no state. Geometry scales from the canvas size, while stroke
 * widths stay fixed in dp.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
private fun Chevron() {
    Canvas(Modifier.size(10.dp)) {
        val s = Color(0xFF1B1B1B)
        val w = 1.6.dp.toPx()
        // The two strokes meet at the top centre, forming a caret that points up.
        drawLine(s, Offset(0f, size.height), Offset(size.width / 2, 0f),
            strokeWidth = w, cap = StrokeCap.Round)
        drawLine(s, Offset(size.width / 2, 0f), Offset(size.width, size.height),
            strokeWidth = w, cap = StrokeCap.Round)
    }
}

@Composable
fun BrowserGlyph() {
    val stroke = 1.6.dp
    Canvas(Modifier.size(20.dp)) {
        val c = Color(0xFF444444)
        val w = stroke.toPx()
        // Insetting by a full stroke width keeps the centred stroke of the rectangle inside the
        // canvas instead of clipped at its edges.
        val pad = w
        // Outer square
        drawRect(c,
            topLeft = Offset(pad, pad),
            size = Size(size.width - pad * 2, size.height - pad * 2),
            style = Stroke(width = w))
        // Horizontal divider
        val y = size.height * 0.35f
        drawLine(c, Offset(pad, y), Offset(size.width - pad, y), strokeWidth = w)
        // Vertical divider, starting at the divider
        val x = size.width * 0.5f
        // This line starts at the horizontal divider, not the top, so only the lower section is
        // split in two.
        drawLine(c, Offset(x, y), Offset(x, size.height - pad), strokeWidth = w)
    }
}

@Composable
private fun WifiGlyph(color: Color) {
    Canvas(Modifier.size(14.dp)) {
        val w = 1.6.dp.toPx()
        val cx = size.width / 2
        val cy = size.height
        for (i in 1..3) {
            // With i from 1 to 3, r is about 0.31, 0.63 and 0.94 of the width. All arcs are
            // centred on the bottom middle, and 225° to 315° spans the upper quarter.
            val r = (size.width * i) / 3.2f
            drawArc(
                color = color,
                startAngle = 225f, sweepAngle = 90f, useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = Size(r * 2, r * 2),
                style = Stroke(width = w, cap = StrokeCap.Round)
            )
        }
        // The dot is raised by its radius so it sits on the bottom edge rather than being half
        // clipped.
        drawCircle(color, radius = 1.5.dp.toPx(),
            center = Offset(cx, cy - 1.5.dp.toPx()))
    }
}

@Composable
private fun SpeakerGlyph(color: Color) {
    Canvas(Modifier.size(14.dp)) {
        val w = size.width; val h = size.height
        drawRect(color, topLeft = Offset(0f, h * 0.36f), size = Size(w * 0.28f, h * 0.28f))
        // The trapezoid flares from the rectangle's right edge at 0.28w out to 0.62w, widening
        // from 0.28h tall to 0.76h.
        val p = Path().apply {
            moveTo(w * 0.28f, h * 0.36f)
            lineTo(w * 0.62f, h * 0.12f)
            lineTo(w * 0.62f, h * 0.88f)
            lineTo(w * 0.28f, h * 0.64f)
            close()
        }
        drawPath(p, color)
        // Its bounds cover the right half of the canvas, centred vertically, so -50° to 50° opens
        // to the right.
        drawArc(
            color = color,
            startAngle = -50f, sweepAngle = 100f, useCenter = false,
            topLeft = Offset(w * 0.50f, h * 0.25f),
            size = Size(w * 0.50f, h * 0.50f),
            style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}
