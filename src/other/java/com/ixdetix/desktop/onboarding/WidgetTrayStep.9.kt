/*
 * Private DrawScope extensions paint fixed icons by scaling every shape from the current draw
 * area's size, so a caller only picks the canvas size; they keep no state and need no call order.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Canvas drawing helpers for the Windows logo, search, folder and browser glyphs.
private fun DrawScope.drawWindowsLogo() {
    val gap = 1.5.dp.toPx()
    // Two squares plus the gap fill the width: a 30px width with a 1.5px gap gives 14.25px
    // squares. Rows reuse half, so the grid stays square whatever the height.
    val half = (size.width - gap) / 2
    val color = Color(0xFF0078D4)
    drawRect(color, Offset(0f, 0f), Size(half, half))
    drawRect(color, Offset(half + gap, 0f), Size(half, half))
    drawRect(color, Offset(0f, half + gap), Size(half, half))
    drawRect(color, Offset(half + gap, half + gap), Size(half, half))
}

private fun DrawScope.drawSearchGlyph() {
    val color = Color(0xFF3A3A3A)
    val stroke = 2.dp.toPx()
    // The ring is centred at 42% of each side, and the handle starts at 68% on the same diagonal,
    // near the ring's edge.
    val r = size.width * 0.34f
    drawCircle(color, r, Offset(size.width * 0.42f, size.height * 0.42f), style = Stroke(stroke))
    drawLine(color, Offset(size.width * 0.68f, size.height * 0.68f), Offset(size.width * 0.92f, size.height * 0.92f), stroke, cap = StrokeCap.Round)
}

private fun DrawScope.drawFolderGlyph() {
    val back = Color(0xFFF2B63C)
    drawRoundRect(back, Offset(0f, size.height * 0.18f), Size(size.width, size.height * 0.68f), CornerRadius(3.dp.toPx()))
    val front = Color(0xFFFFD26A)
    // The front panel is drawn second and covers the back panel's lower part. This leaves a strip
    // from 18% to 34% of the height showing as the tab.
    drawRoundRect(front, Offset(0f, size.height * 0.34f), Size(size.width, size.height * 0.52f), CornerRadius(3.dp.toPx()))
}

private fun DrawScope.drawBrowserGlyph() {
    drawCircle(Color(0xFF0F7BDC), size.width / 2)
    // The smaller circle is drawn last, so it overlaps the lower right of the full-width disc,
    // which is centred on the canvas.
    drawCircle(Color(0xFF39C27A), size.width * 0.28f, Offset(size.width * 0.6f, size.height * 0.62f))
}
