/*
 * Draws an animated onboarding illustration: the app icon in the centre of a faint elliptical
 * orbit, with two dashes and five device drawings moving around it. A single infinite transition
 * produces a rotation angle in degrees. Both the Canvas orbit drawing and the device placement
 * read that angle, so dashes and devices advance together on every frame. OrbitPlacement returns
 * fractions of the art's side. These are scaled here and used as each device's centre. Each
 * device's box size comes from a per-device fraction table.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.OrbitPlacement
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ---- The app icon with the five devices orbiting around it ----

@Composable
fun DevicesArt(icon: Painter, side: Dp) {
    val transition = rememberInfiniteTransition(label = "orbit")
    // The angle climbs linearly from 0 to 360 over 110 seconds, then restarts. For the dashes, 360
    // and 0 are the same point on the ring, so the restart shows no jump.
    val turn by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(110_000, easing = LinearEasing), RepeatMode.Restart),
        label = "turn",
    )
    val line = Theme.accent

    Box(Modifier.size(side)) {
        // The orbit path: a faint static ring plus two dashes that trace it.
        Canvas(Modifier.size(side)) {
            drawOrbit(turn, line, this)
        }

        val iconSide = side * .26f
        // A short directional shadow (light from the top), then the icon on top.
        Box(
            Modifier.align(Alignment.Center).offset(y = 6.dp).size(iconSide)
                .blur(12.dp, BlurredEdgeTreatment.Unbounded)
                .background(Color.Black.copy(alpha = 0.16f), RoundedCornerShape(iconSide * .22f)),
        )
        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).size(iconSide).clip(RoundedCornerShape(iconSide * .22f)),
        )

        // The five devices, each drawn to the size of its line art, placed along the orbit.
        val order = listOf(Device.TABLET, Device.LAPTOP, Device.DESKTOP, Device.WATCH, Device.PHONE)
        order.forEachIndexed { i, device ->
            val (w, h) = device.size()
            val (fx, fy) = OrbitPlacement.center(i, turn)
            val cx = side * fx
            // Half the box is subtracted so the placement fraction marks the device's centre. For
            // example, with side 400dp a phone box is 104 by 184dp, so it starts 52dp left of cx.
            Box(Modifier.offset(x = cx - side * w / 2, y = side * fy - side * h / 2).size(side * w, side * h)) {
                DeviceDrawing(device, icon, side)
            }
        }
    }
}

private fun drawOrbit(turn: Float, line: Color, drawScope: DrawScope) {
    with(drawScope) {
        val side = size.minDimension
        val half = side / 2
        val thin = side * .0035f
        // The ellipse is slightly wider than tall. At a side of 400px, rx is 172 and ry is 160,
        // which leaves margins of 28px at the sides and 40px at top and bottom.
        val rx = side * .43f
        val ry = side * .40f
        // Static ring, faintly visible.
        drawOval(
            line.copy(alpha = .22f), topLeft = Offset(half - rx, half - ry), size = Size(rx * 2, ry * 2),
            style = Stroke(width = thin),
        )
        // Two dashes circling the path. An angle θ on the ring is (cos θ, sin θ) scaled by the radii.
        repeat(2) { i ->
            val start = turn + 180f * i
            val sweep = 54f
            val path = Path()
            var a = start
            // The dash is built from 4-degree steps. Since 54 is not a multiple of 4, the last
            // point lands at start plus 52, giving 14 points and a dash that spans 52 degrees.
            while (a <= start + sweep) {
                val rad = a * PI.toFloat() / 180f
                val p = Offset(half + cos(rad) * rx, half + sin(rad) * ry)
                // The loop starts with a equal to start, so the first point opens the path and
                // every later point extends it.
                if (a == start) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                a += 4f
            }
            drawPath(path, line.copy(alpha = .92f), style = Stroke(width = thin * 1.7f, cap = StrokeCap.Round))
        }
    }
}

// The size each device is drawn at, as a fraction of the whole art.
private fun Device.size(): Pair<Float, Float> = when (this) {
    // Widths and heights are fractions of the art's side. The phone is tall and narrow, while the
    // laptop is wide and short.
    Device.PHONE -> .26f to .46f
    Device.WATCH -> .18f to .18f
    Device.DESKTOP -> .28f to .30f
    Device.TABLET -> .30f to .25f
    Device.LAPTOP -> .38f to .20f
}

/**
 * Picks each device's line art. Only the laptop drawing takes the icon and the art's side.
 */
@Composable
private fun DeviceDrawing(device: Device, icon: Painter, side: Dp) =
    when (device) {
        Device.PHONE -> PhoneArt(accent = Theme.accent)
        Device.WATCH -> WatchArt()
        Device.DESKTOP -> DesktopArt(accent = Theme.accent)
        Device.TABLET -> TabletArt(accent = Theme.accent)
        Device.LAPTOP -> LaptopArt(icon = icon, side = side)
    }
