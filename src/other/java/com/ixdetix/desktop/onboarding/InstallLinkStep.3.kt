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
