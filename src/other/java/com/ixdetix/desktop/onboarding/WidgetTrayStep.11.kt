/*
 * Draws a small battery icon on a Compose canvas, with the outline and cap tinted by the caller's
 * colour.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Battery glyph: paints the outlined body, a green charge fill and the terminal cap
// in the given colour.
@Composable
private fun BatteryGlyph(c: Color) {
    Canvas(modifier = Modifier.size(width = 22.dp, height = 12.dp)) {
        // The body stops 2dp short of the right edge to leave room for the cap, so at 22dp wide
        // the outline is 20dp wide.
        drawRoundRect(c, Offset(0f, 0f), size = Size(size.width - 2.dp.toPx(), size.height), cornerRadius = CornerRadius(2.5f.dp.toPx()), style = Stroke(width = 1.3f.dp.toPx()))
        // The fill is inset 2dp on each side and spans 55% of the full canvas width, about 12.1dp
        // wide and 8dp tall.
        drawRoundRect(Color(0xFF2E9E5B), Offset(2.dp.toPx(), 2.dp.toPx()), size = Size(size.width * 0.55f, size.height - 4.dp.toPx()), cornerRadius = CornerRadius(1.dp.toPx()))
        // The cap sits flush with the right edge, from 30% to 70% of the height (3.6dp to 8.4dp).
        drawRect(c, Offset(size.width - 1.6f.dp.toPx(), size.height * 0.3f), size = Size(1.6f.dp.toPx(), size.height * 0.4f))
    }
}
