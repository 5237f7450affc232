/*
 * Draws a fixed mock desktop scene: a gradient backdrop with a column of shortcut tiles at the top
 * left, the floating widget face at the bottom right and a taskbar along the bottom. All three sit
 * in one Box, so each child is placed by its own align modifier, and later children draw over
 * earlier ones. The only live inputs are the widget data passed in and the clock read during
 * composition. The widget's 58 dp bottom padding clears the 48 dp taskbar with a 10 dp gap.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no state of its own and passes data straight to WidgetFace, with false as the first
 * argument.
 */
@Composable
private fun WindowsDesktop(data: WidgetFaceData) {
    // Read once per composition, and both its time and shortDate fields feed the tray clock, so
    // the shown time changes only when this composable recomposes.
    val clock = traySampleClock()
    // Clip comes before background, so the gradient is cut to the same 16 dp rounded corners as
    // the 430 dp-tall scene.
    Box(
        Modifier
            .fillMaxWidth()
            .height(430.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF0B2A6B),
                        Color(0xFF1B6FD6),
                        Color(0xFF7BC3F5),
                        Color(0xFF1B4FA6)
                    )
                )
            )
    ) {
        // Desktop shortcuts.
        Column(
            Modifier.align(Alignment.TopStart).padding(start = 14.dp, top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            DesktopShortcut("owner_mlc.png", "MyLinedChart")
            DesktopShortcut("owner_diff.png", "Keep the Diff")
            DesktopShortcut("owner_shelter.png", "Copy Shelter")
            DesktopShortcut("owner_petal.png", "Prompt Petal")
        }
        // The floating widget, just above the taskbar.
        Box(
            Modifier.align(Alignment.BottomEnd)
                .padding(end = 14.dp, bottom = 58.dp)
                .width(250.dp)
                .shadow(16.dp, RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F6FA))
                .border(1.dp, Color(0x22000000), RoundedCornerShape(10.dp))
        ) { WidgetFace(false, data) }
        // The taskbar.
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(48.dp)
                .background(Color(0xE6EEF2F8))
                .border(1.dp, Color(0x14000000)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this inner row all the width the tray row leaves over, so the app
            // icons stay centred in that space while the tray hugs the right edge.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TaskbarIcon {
                    Image(painterResource("win_start.png"), null, Modifier.size(28.dp))
                }
                // The search entry is a text glyph in a pale grey rather than an image resource.
                TaskbarIcon { androidx.compose.material3.Text("⌕", color = Color(0xFFB9C3D2), fontSize = 18.sp) }
                TaskbarIcon {
                    Image(
                        painterResource("win_icon_numbers.png"),
                        null,
                        Modifier.size(22.dp)
                    )
                }
                // These two icons are drawn as labelled coloured tiles through TextIcon instead of
                // images.
                TaskbarIcon { TextIcon("Mail", Color(0xFF5B8DEF)) }
                TaskbarIcon { TextIcon("e", Color(0xFF4FC3F7)) }
            }
            // The tray at the right, with the app icon, system glyphs and clock.
            Row(
                Modifier.padding(end = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Chevron()
                // The translucent background sits between two paddings, so the 18 dp icon gets a 5
                // dp tinted margin on every side inside the 6 dp rounded highlight.
                Box(
                    Modifier.padding(horizontal = 3.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x22000000))
                        .padding(5.dp)
                        .border(0.dp, Color.Transparent)
                ) {
                    Image(
                        painterResource("tlv_icon.png"),
                        null,
                        Modifier.size(18.dp).clip(RoundedCornerShape(4.dp))
                    )
                }
                // Nothing is drawn after the clip, so this row adds only spacing: 4 dp outside, 6
                // by 5 dp inside and 9 dp between the three glyphs.
                Row(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    WifiGlyph(Color(0xFF1B1B1B))
                    SpeakerGlyph(Color(0xFF1B1B1B))
                    BatteryGlyph(Color(0xFF1B1B1B))
                }
                // End alignment lines the time and the date up on their right edges, one above the
                // other.
                Column(
                    Modifier.padding(start = 6.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    androidx.compose.material3.Text(
                        clock.time,
                        color = Color(0xFF1B1B1B),
                        fontSize = 11.sp
                    )
                    androidx.compose.material3.Text(
                        clock.shortDate,
                        color = Color(0xFF1B1B1B),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

// A small coloured tile with a short label, used as a taskbar app icon.
@Composable
private fun TextIcon(text: String, bg: Color) {
    // Order matters here: size, then clip, then background, so the fill covers only the rounded 28
    // dp square, and the label is centred in it.
    Box(
        Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(bg),
        contentAlignment = Alignment.Center
    ) {
        // The label is always white, whatever bg is passed, so the tile colour alone decides how
        // well it reads.
        androidx.compose.material3.Text(
            text,
            color = Color(0xFFFFFFFF),
            fontSize = 12.sp
        )
    }
}
