/*
 * Draws decorative overlays for the first-day card, each a full-size Canvas that hands its rect,
 * radius and theme accent to a matching draw helper; only TapHint animates.
 */
package com.ixdetix.desktop.today

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.ixdetix.desktop.Theme

// Decorative composables that draw rings and a pulsing tap hint on the first-day card.
// Draw helpers declared elsewhere in this file:
//   private fun cardRingDraw(card: Rect, radius: Float, drawScope: DrawScope)
//   private fun dashedDraw(rect: Rect, accent: Long, radius: Float, drawScope: DrawScope)
//   private fun tapHintDraw(halo: Boolean, rect: Rect, accent: Long, pressed: State<Float>, drawScope: DrawScope)

/** Ring around [card]; draws nothing while the card has no rect yet. */
@Composable
private fun CardRing(
    card: Rect?,
    radius: Float,
) {
    // Returning before Canvas emits nothing at all, not an empty canvas, until the card's rect is
    // known.
    if (card == null) return
    Canvas(Modifier.fillMaxSize()) {
        cardRingDraw(card, radius, this)
    }
}

/**
 * Dashed outline around rect in the theme accent; unlike CardRing it always needs a rect.
 */
@Composable
private fun Dashed(
    rect: Rect,
    radius: Float,
) {
    // Read in the composable body and captured by the draw lambda as a Long.
    val accent = Theme.accent
    Canvas(Modifier.fillMaxSize()) {
        dashedDraw(rect, accent, radius, this)
    }
}

/**
 * Tap hint over [rect], driven by a press value that swings 0..1 and back every 750 ms.
 */
@Composable
private fun TapHint(
    rect: Rect,
    halo: Boolean,
) {
    // With tween(750) and RepeatMode.Reverse, one full 0 to 1 to 0 cycle takes 1500 ms; the State
    // itself, not its current float, is passed to tapHintDraw.
    val pressed =
        rememberInfiniteTransition("tap").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(750), RepeatMode.Reverse),
            label = "press",
        )
    val accent = Theme.accent
    Canvas(Modifier.fillMaxSize()) {
        tapHintDraw(halo, rect, accent, pressed, this)
    }
}
