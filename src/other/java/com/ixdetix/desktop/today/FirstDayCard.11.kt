/*
 * Draws and lays out a first-day card that points at a target control: outlines around the target
 * rectangle, a tap hint, and a speech bubble with a tail. The rings inflate the target rectangle
 * outward and grow their corner radius by the same amount, so each outline keeps an even gap. The
 * tap hint scales its halo and finger dot with the pressed value. Bubble measurement fixes the
 * bubble's width and writes its measured height into a shared MutableState. The tail drawing reads
 * that height to find the bubble's bottom edge or vertical middle, so measuring must run before
 * the tail uses it.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Both coordinates are truncated toward zero, so a left of 12.7 becomes 12.
 */
private fun blockerOffset(left: Float, top: Float, density: Density): IntOffset =
    IntOffset(left.toInt(), top.toInt())

/** Glow ring around a highlighted card. */
private fun DrawScope.cardRingGlow(card: Rect, radius: Float) =
    glowRing(card, radius)

/** Accent dashes just outside a target. */
private fun DrawScope.dashedRing(target: Rect, accent: Color, radius: Float) {
    // Adds 5dp on every side. The corner radius below grows by the same 5dp, so the dashes follow
    // the target's corners at an even distance.
    val r = target.inflate(5.dp.toPx())
    drawRoundRect(
        color = accent,
        topLeft = r.topLeft,
        size = r.size,
        cornerRadius = CornerRadius(radius + 5.dp.toPx(), radius + 5.dp.toPx()),
        style = Stroke(
            width = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))
        )
    )
}

/**
 * "Tap here" hint around a control: an optional accent halo and a
 * press-synced finger dot.
 */
private fun DrawScope.tapHintRing(useHalo: Boolean, target: Rect, accent: Color, pressed: State<Float>) {
    val cr = Theme.controlCornerRadius
    if (useHalo) {
        val r = target.inflate(4.dp.toPx())
        // When pressed is 0, the halo has alpha 0.35 and a 6dp stroke. When pressed is 1, it has
        // alpha 0.10 and a 12dp stroke.
        drawRoundRect(
            color = accent.copy(alpha = 0.35f - 0.25f * pressed.value),
            topLeft = r.topLeft,
            size = r.size,
            cornerRadius = CornerRadius((cr + 5.dp).toPx(), (cr + 5.dp).toPx()),
            style = Stroke(width = (6f + 6f * pressed.value).dp.toPx())
        )
    }
    // A light finger dot near the control's bottom-right, smaller as
    // it presses in.
    val dot = 20.dp.toPx() * (1.1f - 0.35f * pressed.value)
    // The dot radius runs from 22dp when pressed is 0 down to 15dp when pressed is 1. Its center
    // sits 56dp left of the right edge and 12dp above the bottom.
    val c = Offset(target.right - 56.dp.toPx(), target.bottom - 12.dp.toPx())
    drawCircle(Color.White.copy(alpha = 0.5f), dot, c)
    // The same radius as the white fill, so this draws a dark outline around the dot.
    drawCircle(Color.Black.copy(alpha = 0.6f), dot, c, style = Stroke(width = 1.5.dp.toPx()))
}

/** The small tail nub tying the bubble to the spotlight. */
private fun DrawScope.bubbleTail(
    bodyColor: Color,
    edgeColor: Color,
    density: Density,
    side: Side,
    rect: Rect,
    y: Float,
    rtl: Boolean,
    x: Float,
    width: Float,
    bubbleHeight: MutableState<Int>,
) {
    // The tail is a triangle 16dp wide whose tip reaches 8dp out from the bubble edge.
    val r = with(density) { 8.dp.toPx() }
    val path = Path().apply {
        when (side) {
            // Bubble below the target: tip on its top edge, pointing up.
            Side.BELOW -> { moveTo(rect.center.x - r, y); lineTo(rect.center.x + r, y); lineTo(rect.center.x, y - r) }
            // Bubble above the target: tip on its bottom edge, pointing down.
            Side.ABOVE -> {
                // y is the bubble's top, so adding the last measured height gives its bottom edge.
                val b = y + bubbleHeight.value
                moveTo(rect.center.x - r, b); lineTo(rect.center.x + r, b); lineTo(rect.center.x, b + r)
            }
            Side.TRAILING -> {
                // Height is an Int, so halving it drops any odd pixel.
                val by = y + bubbleHeight.value / 2
                // In RTL the tail sits on the bubble's right edge and points right. For example,
                // with x 100 and width 200 the base is at 300 and the tip at 308.
                val bx = if (rtl) x + width else x
                moveTo(bx, by - r); lineTo(bx, by + r); lineTo(if (rtl) bx + r else bx - r, by)
            }
        }
        close()
    }
    drawPath(path, bodyColor)
    drawPath(path, edgeColor)
}

private fun bubblePlace(p: Placeable, x: Float, y: Float, scope: Placeable.PlacementScope) =
    with(scope) { p.place(IntOffset(x.toInt(), y.toInt())) }

private fun MeasureScope.bubbleMeasure(
    bubbleWidth: Float,
    bubbleHeight: MutableState<Int>,
    x: Float,
    y: Float,
    m: Measurable,
    cx: Constraints,
): MeasureResult {
    // The width is pinned exactly to bubbleWidth, truncated. minHeight 0 lets the content choose
    // any height up to cx.maxHeight.
    val p = m.measure(
        cx.copy(
            minWidth = bubbleWidth.toInt(), maxWidth = bubbleWidth.toInt(),
            minHeight = 0
        )
    )
    // Storing the height here is what lets the tail for the above and trailing sides find the
    // bubble's bottom or middle.
    bubbleHeight.value = p.height
    // Fill the whole available area and put the bubble at (x, y).
    return layout(cx.maxWidth, cx.maxHeight) { bubblePlace(p, x, y, this) }
}

private fun SemanticsPropertyReceiver.closeButtonSemantics() {
    // Gives the close button its spoken label, the text passed through t.
    contentDescription = t("Close")
}
