/*
 * Draws a small outline picture of a chosen device for the install-link onboarding step, sizing
 * every part from one `side` length. `Device.size()` gives width and height as fractions of
 * `side`, and each branch builds that device from boxes. Colours come from `Theme`, and each
 * screen shows the app icon through `app`.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme

/**
 * Draws an outline of the given device, scaled to [side], with the app icon centered on its screen.
 */
@Composable
private fun DeviceDrawing(device: Device, icon: Painter, side: Dp) {
    val ink = Theme.accent
    val fill = Theme.cardBackground
    // The frame line is 1.1% of `side` but never thinner than 1.5 dp. For example, side 100 dp
    // gives 1.1 dp, which is raised to 1.5 dp, while side 200 dp gives 2.2 dp.
    val bezel = (side.value * 0.011f).coerceAtLeast(1.5f).dp

    // Width and height are fractions that every branch multiplies by `side`.
    val (w, h) = device.size()
    when (device) {
        Device.TABLET -> Box(
            Modifier.size(side * w, side * h)
                .body(fill, bezel, ink, side * 0.018f),
            contentAlignment = Alignment.Center,
        ) { app(icon, side, 0.085f) }

        // The screen is 0.03 side narrower than the full-width base below it, so the base sticks
        // out on both sides.
        Device.LAPTOP -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(side * (w - 0.03f), side * (h - 0.02f))
                    .body(fill, bezel, ink, side * 0.012f),
                contentAlignment = Alignment.Center,
            ) { app(icon, side, 0.07f) }
            // `RoundedCornerShape(50)` is 50 percent corners, which rounds this thin base strip
            // into a pill.
            Box(
                Modifier.size(side * w, side * 0.014f)
                    .clip(RoundedCornerShape(50)).background(ink)
            )
        }

        Device.PHONE -> Box(
            Modifier.size(side * w, side * h)
                .body(fill, bezel, ink, side * 0.02f),
            contentAlignment = Alignment.Center,
        ) { app(icon, side, 0.065f) }

        // The screen is 0.05 side shorter than `h`, which leaves room for the stand's neck (0.025)
        // and foot (0.014) below it.
        Device.DESKTOP -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(side * w, side * (h - 0.05f))
                    .body(fill, bezel, ink, side * 0.012f),
                contentAlignment = Alignment.Center,
            ) { app(icon, side, 0.07f) }
            Box(Modifier.size(side * 0.03f, side * 0.025f).background(ink))
            Box(
                Modifier.size(side * 0.1f, side * 0.014f)
                    .clip(RoundedCornerShape(50)).background(ink)
            )
        }

        Device.WATCH -> Box(
            Modifier.size(side * w, side * h),
            contentAlignment = Alignment.Center,
        ) {
            // the band, behind the case
            Box(
                Modifier.size(side * 0.055f, side * h)
                    .clip(RoundedCornerShape(side * 0.012f))
                    .background(ink.copy(alpha = 0.3f))
            )
            // A `Box` draws later children on top, so the case covers the middle of the band. The
            // case is 0.125 side tall, so the band shows above and below it.
            Box(
                Modifier.size(side * w, side * 0.125f)
                    .body(fill, bezel, ink, side * 0.03f),
                contentAlignment = Alignment.Center,
            ) { app(icon, side, 0.06f) }
        }
    }
}
