/*
 * Private composables that each reserve a fixed-size Canvas and hand the given color to a draw
 * routine for that glyph.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Small glyph composables, each drawn on a Canvas in a fixed-size box.

@Composable
private fun SpeakerGlyph(c: Color) {
    // The 16 dp square sets the drawing area the draw call works within.
    Canvas(Modifier.size(16.dp)) { drawSpeakerGlyph(c) }
}

@Composable
private fun WifiGlyph(c: Color) {
    Canvas(Modifier.size(16.dp)) { drawWifiGlyph(c) }
}

@Composable
private fun BatteryGlyph(c: Color) {
    // The battery box is 20 by 12 dp, unlike the 16 dp squares above.
    Canvas(Modifier.size(20.dp, 12.dp)) { drawBatteryGlyph(c) }
}
