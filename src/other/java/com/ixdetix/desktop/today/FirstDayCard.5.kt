/*
 * Builds a tap-blocking overlay that leaves given rectangles open, plus a glowing outline for a
 * rectangle. Blocker cuts the area along every hole edge and puts a tap-catching box on each cell
 * outside the holes, so taps inside holes reach the content beneath. glowRing stacks faint rings
 * outward, then a solid outline.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private val Glow = Color(0xFFF2B33D)

@Composable
private fun Blocker(size: Size, holes: List<Rect>, onTap: () -> Unit) {
    // A zero size places no boxes, so nothing is blocked until a real size arrives.
    if (size == Size.Zero) return
    // Split the overlay into a grid of rectangles that exclude the hole cells
    val density = LocalDensity.current
    // Clamping and distinct drop off-screen and repeated edges, so no zero-width cells form; width
    // 100 with one hole 20..40 gives xs 0, 20, 40, 100, three columns.
    val xs = (listOf(0f, size.width) + holes.flatMap { listOf(it.left, it.right) })
        .map { it.coerceIn(0f, size.width) }.distinct().sorted()
    val ys = (listOf(0f, size.height) + holes.flatMap { listOf(it.top, it.bottom) })
        .map { it.coerceIn(0f, size.height) }.distinct().sorted()
    for ((top, bottom) in ys.zipWithNext()) for ((left, right) in xs.zipWithNext()) {
        val center = Offset((left + right) / 2f, (top + bottom) / 2f)
        // Every hole edge is a grid line, so each cell lies wholly inside or outside a hole and
        // its center decides.
        if (holes.any { it.contains(center) }) continue
        Box(
            Modifier
                .absoluteOffset { IntOffset(left.roundToInt(), top.roundToInt()) }
                .size(
                    with(density) { (right - left).toDp() },
                    with(density) { (bottom - top).toDp() }
                )
                .pointerInput(onTap) { detectTapGestures(onTap = { onTap() }) }
        )
    }
}

// a soft multi-layer glow ring drawn around a rect
private fun DrawScope.glowRing(rect: Rect, radius: Float) {
    var i = 10
    while (i >= 1) {
        // i=10 gives 11dp, i=1 gives 2.9dp; 0.9dp steps under 2dp strokes overlap, so alpha builds
        // up toward the rect.
        val grow = 2.dp.toPx() + i * 0.9.dp.toPx()
        val glow = rect.inflate(grow)
        drawRoundRect(
            Glow.copy(alpha = 0.045f), glow.topLeft, glow.size,
            CornerRadius(radius + grow), style = Stroke(2.dp.toPx())
        )
        i--
    }
    // The corner radius grows by the same 2dp as the rect, keeping corners concentric with the
    // rings.
    val line = rect.inflate(2.dp.toPx())
    drawRoundRect(
        Glow, line.topLeft, line.size, CornerRadius(radius + 2.dp.toPx()),
        style = Stroke(4.dp.toPx())
    )
}
