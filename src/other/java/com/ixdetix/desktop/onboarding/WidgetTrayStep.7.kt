/*
 * Draws a static GNOME desktop mock-up for onboarding, with the app's widget shown in a tray below
 * the top bar. The caller's WidgetFaceData goes unchanged into WidgetFace, and traySampleClock
 * supplies the date and time shown in the bar. Everything sits in one fixed 430dp Box, and each
 * child places itself with align, so the bar and the tray stack by alignment and padding rather
 * than in a column.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.format.i18n.t

// Lays out the GNOME desktop tray mock-up: a gradient frame with a top bar showing
// the activities label, clock, and status glyphs, and the widget face below.
@Composable
private fun GnomeDesktop(data: WidgetFaceData) {
    // The clock is read once per composition, and its compactDate and time both go into the
    // centred bar text.
    val clock = traySampleClock()
    // Mock desktop: fixed gradient wallpaper, the top bar, and the widget hung below it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(430.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF2B1B52),
                        Color(0xFF5B3FA8),
                        Color(0xFFD48A5F),
                        Color(0xFF3B2A76),
                    ),
                ),
            ),
    ) {
        // GNOME top bar. Left: the Activities pill.
        Box(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().height(34.dp).background(Color.Black),
        ) {
            // The modifier order matters: clip, then background, then the inner padding. This puts
            // the padding inside the tinted pill. RoundedCornerShape(50) is a 50 percent corner,
            // which gives rounded ends, and the 0x33 alpha is about 20 percent white.
            Row(
                Modifier.align(Alignment.CenterStart).padding(start = 6.dp)
                    .clip(RoundedCornerShape(50)).background(Color(0x33FFFFFF))
                    .padding(horizontal = 14.dp, vertical = 4.dp),
            ) { Text(t("Activities"), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            // Two spaces separate the date from the time. The text is centred on the bar without
            // regard to the side groups.
            Text(
                "${clock.compactDate}  ${clock.time}",
                Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The right-hand group holds the app-icon pill and the status cluster, 6dp apart.
            Row(
                Modifier.align(Alignment.CenterEnd).padding(end = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This pill uses alpha 0x55, about 33 percent white, so it is brighter than the
                // Activities pill. The icon has a null content description, so it is treated as
                // decorative.
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(Color(0x55FFFFFF))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) { Image(painterResource("tlv_icon.png"), null, Modifier.size(18.dp).clip(RoundedCornerShape(4.dp))) }
                // The three glyphs are spaced 10dp apart and centred vertically.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each glyph gets an explicit white colour to match the black bar.
                    WifiGlyph(Color.White)
                    SpeakerGlyph(Color.White)
                    BatteryGlyph(Color.White)
                }
            }
        }
        // The widget tray, hung from the top-right below the bar, always drawn dark.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 40.dp, end = 70.dp)
                .width(270.dp)
                .shadow(18.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF2A2A2D))
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(18.dp)),
        ) {
            // The first argument is fixed at true, and data passes through unchanged. The tray's
            // 40dp top padding sits below the 34dp bar, leaving a 6dp gap.
            WidgetFace(true, data)
        }
    }
}
