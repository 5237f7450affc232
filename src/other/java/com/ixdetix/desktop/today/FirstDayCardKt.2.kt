/*
 * Supports the guided tour overlay drawing. Records where the overlay sits and how big it is. Dims
 * the canvas, leaving rounded holes around the craving control and the card. Outlines or glows
 * around a highlighted target.
 */
@file:JvmName("FirstDayCardKt")

package com.ixdetix.desktop.today

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density

private val Tint = Color.Black.copy(alpha = 0.22f)

/** Records the overlay's position in the root and its measured size. */
private fun onTourOverlayPositioned(
    originDelegate: MutableState<Offset>,
    sizeDelegate: MutableState<Size>,
    it: LayoutCoordinates,
) {
    setOrigin(originDelegate, it.positionInRoot())
    setSize(sizeDelegate, Size(it.size.width.toFloat(), it.size.height.toFloat()))
}

/** Dims the whole canvas except the two highlighted rects. */
private fun DrawScope.drawTourDim(
    step: TourStep,
    craving: Rect?,
    control: Float,
    card: Rect?,
    cardRadius: Float,
) {
    // Pairs each target rect with its corner radius: on the CRAVING step craving is lit and card
    // is next, otherwise they swap; both become holes either way.
    val lit = if (step == TourStep.CRAVING) craving to control else card to cardRadius
    val next = if (step == TourStep.CRAVING) card to cardRadius else craving to control
    val path = Path().apply {
        // Even-odd fill: each rounded rect added inside the full rect becomes a hole.
        fillType = PathFillType.EvenOdd
        // The full-canvas rect goes in first so every later rounded rect cuts through it.
        addRect(Rect(Offset.Zero, size))
        // A null rect is skipped, so an unmeasured target leaves no hole.
        listOf(lit, next).forEach { (r, radius) ->
            if (r != null) addRoundRect(RoundRect(r, cornerRadius = CornerRadius(radius)))
        }
    }
    drawPath(path, Tint)
    // On CHECK_IN the craving hole gets a faint 0.08-alpha shade, while the card hole stays clear.
    if (step == TourStep.CHECK_IN && craving != null) {
        drawRoundRect(
            Color.Black.copy(alpha = 0.08f),
            topLeft = craving.topLeft,
            size = craving.size,
            cornerRadius = CornerRadius(control),
        )
    }
}

/** Glow plus a white outline around the highlighted control. */
private fun DrawScope.drawControlHighlight(it: Rect, control: Float, density: Density) {
    // The glow is drawn before the white stroke, so the outline sits on top of it.
    glowRing(it, control)
    drawRoundRect(
        Color.White, topLeft = it.topLeft, size = it.size,
        cornerRadius = CornerRadius(control), style = Stroke(px(density, 2.5f)),
    )
}

private fun DrawScope.drawRingGlow(ring: Rect, density: Density) {
    glowRing(ring, px(density, 26f))
}
