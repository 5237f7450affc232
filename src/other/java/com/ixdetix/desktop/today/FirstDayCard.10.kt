/*
 * Draws the first-day guided tour as a full-screen overlay that, for the current step of a
 * TourModel, rings or outlines the relevant spots, shows speech bubbles pointing at them and lets
 * clicks reach only those spots. FirstDayTourOverlay reads the step along with the overlay's
 * measured origin and size. It asks tourFrame for each spot's rectangle and passes those
 * rectangles to Blocker, the ring and hint painters, and Bubble. Bubble picks a position from the
 * anchor rectangle and side, and BubbleShape draws the rounded body with a tail toward the anchor.
 * Key presses go to tourKeyHandler while the overlay holds focus.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Outlines a spot with a 2px dashed rounded rectangle in dustyClay, using 10px dashes and 7px
 * gaps.
 */
@Composable
private fun Dashed(rect: Rect, radius: Float) {
    Canvas(Modifier.fillMaxSize()) {
        drawRoundRect(
            color = Theme.dustyClay,
            topLeft = Offset(rect.left, rect.top),
            size = Size(rect.width, rect.height),
            cornerRadius = CornerRadius(radius, radius),
            style = Stroke(
                width = 2f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 7f), 0f)
            )
        )
    }
}

/**
 * Sets where a bubble sits relative to its anchor. BubbleShape also uses it to choose which edge
 * carries the tail.
 */
private enum class Side { BELOW, ABOVE, TRAILING }

/**
 * Places a 300dp-wide bubble next to rect, in overlay pixel coordinates, and clips it to a
 * BubbleShape. screen is the overlay size, used for clamping and for the narrow-overlay fallback.
 */
@Composable
private fun Bubble(
    text: String,
    side: Side,
    rect: Rect,
    screen: Size,
    faint: Boolean = false,
    onClose: (() -> Unit)? = null
) {
    val density = LocalDensity.current
    fun px(v: Float) = with(density) { v.dp.toPx() }

    val corner = with(density) { Theme.cardCornerRadius.toPx() }
    val tail = px(11f)
    val gap = px(18f)
    val bw = px(300f)
    // The height is larger when a close icon is shown. bh feeds only the y placement, because the
    // box's own height comes from its content.
    val bh = px(if (onClose != null) 96f else 82f)
    val sw = screen.width
    val sh = screen.height
    // On overlays narrower than 540dp, the anchor and side are ignored for placement, and the
    // bubble is centred on the overlay in both axes.
    val centred = sw < px(540f)
    val sidePos = side
    // Centres the bubble on c while keeping it at least 12dp from both edges. The upper bound is
    // raised to 12dp when the overlay is narrower than bw plus 24dp, because coerceIn throws when
    // its minimum exceeds its maximum. At density 1 and 1000px width, an anchor centre of 100
    // gives -50, which is clamped to 12, and the upper limit is 688.
    fun pos(c: Float) =
        (c - bw / 2).coerceIn(px(12f), (sw - bw - px(12f)).coerceAtLeast(px(12f)))
    val x = when {
        centred -> (sw - bw) / 2
        // A trailing bubble starts half a gap past the anchor's right edge and is not clamped to
        // the overlay.
        sidePos == Side.TRAILING -> rect.right + gap / 2
        else -> pos(rect.left + rect.width / 2)
    }
    // BELOW puts the top a gap under the anchor. ABOVE ends the bubble a gap above the anchor's
    // top. TRAILING centres the bubble vertically on the anchor.
    val y = if (centred) (sh - bh) / 2 else when (sidePos) {
        Side.BELOW -> rect.bottom + gap
        Side.ABOVE -> rect.top - gap - bh
        Side.TRAILING -> rect.top + rect.height / 2 - bh / 2
    }
    val shape = remember(corner, tail, side) { BubbleShape(corner, tail, side) }
    val palette = Theme.palette
    // The offset comes before width, shadow and clip, so the shadow and background move with the
    // bubble. The lambda form reads x and y at placement.
    Box(
        Modifier
            .offset { IntOffset(x.toInt(), y.toInt()) }
            .width(with(density) { bw.toDp() })
            .shadow(10.dp, shape, spotColor = palette.ink.copy(alpha = 0.25f))
            .clip(shape)
            .background(palette.bone)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row {
            // weight(1f) lets the text take whatever width the close button leaves.
            Text(
                text,
                color = if (faint) palette.dust else palette.ink,
                fontSize = 14.sp,
                fontStyle = if (faint) FontStyle.Italic else FontStyle.Normal,
                modifier = Modifier.weight(1f)
            )
            if (onClose != null) {
                Spacer(Modifier.width(8.dp))
                // The click has no indication, so the close button shows no ripple. Its
                // interaction source is remembered across recompositions.
                Box(
                    Modifier.size(18.dp).clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                        onClick = onClose
                    ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Close, t("Close tour"), tint = palette.dust)
                }
            }
        }
    }
}

/**
 * Speech bubble with a triangular tail pointing at the highlighted card.
 * The tail is clamped inside the rounded corners.
 */
private class BubbleShape(
    private val cornerRadius: Float,
    private val tailHalf: Float,
    private val side: Side
) : Shape {
    /**
     * The outline fills the whole box. A band 9dp deep on the anchor side holds a triangular tail
     * whose base is 2 * tailHalf wide and whose tip lies on the box edge, and the rounded body
     * fills the rest.
     */
    override fun createOutline(size: androidx.compose.ui.geometry.Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val shaft = with(density) { 9.dp.toPx() }
        val r = cornerRadius
        val tail = tailHalf
        val path = androidx.compose.ui.graphics.Path()
        val w = size.width
        val h = size.height
        // Bounds of a rounded corner whose top-left is at (left, top).
        fun corner(left: Float, top: Float) = Rect(left, top, left + 2 * r, top + 2 * r)
        when (side) {
            Side.BELOW -> {
                // Tail points to the top edge (anchor is above the bubble).
                val cx = (w / 2).coerceIn(r + tail + 4, w - r - tail - 4)
                // The path runs along the bottom edge, up the right side, along y = shaft with the
                // tail notch rising to y = 0, and then down the left side.
                path.moveTo(r, h)
                path.lineTo(w - r, h)
                path.arcTo(corner(w - 2 * r, h - 2 * r), 90f, -90f, false)
                path.lineTo(w, shaft + r)
                path.arcTo(corner(w - 2 * r, shaft), 0f, -90f, false)
                path.lineTo(cx + tail, shaft)
                path.lineTo(cx, 0f)
                path.lineTo(cx - tail, shaft)
                path.lineTo(r, shaft)
                path.arcTo(corner(0f, shaft), 270f, -90f, false)
                path.lineTo(0f, h - r)
                path.arcTo(corner(0f, h - 2 * r), 180f, -90f, false)
                path.close()
            }
            Side.ABOVE -> {
                // The body ends shaft above the bottom edge, and the tail tip sits at y = h,
                // centred under the bubble.
                val bodyBottom = h - shaft
                val cx = (w / 2).coerceIn(r + tail + 4, w - r - tail - 4)
                path.moveTo(r, bodyBottom)
                path.lineTo(cx - tail, bodyBottom)
                path.lineTo(cx, h)
                path.lineTo(cx + tail, bodyBottom)
                path.lineTo(w - r, bodyBottom)
                path.arcTo(corner(w - 2 * r, bodyBottom - 2 * r), 270f, 90f, false)
                path.lineTo(w, r)
                path.arcTo(corner(w - 2 * r, 0f), 0f, 90f, false)
                path.lineTo(r, 0f)
                path.arcTo(corner(0f, 0f), 180f, 90f, false)
                path.lineTo(0f, bodyBottom - r)
                path.arcTo(corner(0f, bodyBottom - 2 * r), 90f, 90f, false)
                path.close()
            }
            Side.TRAILING -> {
                // Tail points left, toward the anchor.
                val cy = (h / 2).coerceIn(r + tail + 4, h - r - tail - 4)
                val tip = shaft.toFloat()
                path.moveTo(tip + r, h)
                path.lineTo(w - r, h)
                path.arcTo(corner(w - 2 * r, h - 2 * r), 270f, 90f, false)
                path.lineTo(w, tip + r)
                path.arcTo(corner(w - 2 * r, 0f), 0f, 90f, false)
                path.lineTo(tip + r, 0f)
                path.lineTo(tip, cy - tail)
                path.lineTo(0f, cy)
                path.lineTo(tip, cy + tail)
                path.lineTo(tip, h - r)
                path.arcTo(corner(tip, h - 2 * r), 90f, 90f, false)
                path.close()
            }
        }
        // A generic outline makes both the shadow and the clip follow the tail as well as the
        // body.
        return Outline.Generic(path)
    }
}
