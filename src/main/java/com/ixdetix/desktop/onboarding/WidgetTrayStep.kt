/*
 * Holds a green color and a runtime check for whether the program runs on Windows.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.time.format.FormatStyle

private val Green = Color(0xFF2E7D5B)

/** Detect Windows at runtime; the thelongview.os property takes precedence over os.name. */
private fun isWindows(): Boolean {
    // A missing os.name becomes an empty string, so the check returns false instead of failing.
    val os = System.getProperty("thelongview.os") ?: System.getProperty("os.name").orEmpty()
    // Lowercasing first makes the match case-insensitive, so "Windows 11" matches.
    return os.lowercase().contains("win")
}

/*
 * Lays out one onboarding screen as a single centred column: a heading, a tray preview that takes
 * the leftover height, a caption, the continue button and, optionally, progress pills. onContinue
 * and the nullable buttonTitle go straight to PrimaryButton, while dotIndex and dotCount are used
 * only by TrayPills.
 */
// Onboarding step showing the widget in the system tray, with a continue
// button and optional progress pills.
@Composable
fun WidgetTrayStep(
    onContinue: () -> Unit,
    dotIndex: Int,
    dotCount: Int,
    buttonTitle: String? = t("Keep In Sync"),
    showDots: Boolean = true,   // false hides the progress pills
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp)
            .padding(top = 28.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            t("See your progress at a glance"), color = Theme.textPrimary, fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        // The desktop preview, on as large a screen as fits.
        Box(Modifier.weight(1f).widthIn(max = 760.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The preview is drawn from WidgetFaceData.sample.
            TrayDesktop(WidgetFaceData.sample)
        }
        Spacer(Modifier.height(14.dp))
        Text(
            t("Find The Long View in the system tray"), color = Theme.textPrimary, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // Uses the same 520dp cap as the pills, so the button and pills line up in width.
        Box(Modifier.widthIn(max = 520.dp)) {
            PrimaryButton(buttonTitle.orEmpty(), onClick = onContinue)
        }
        Spacer(Modifier.height(22.dp))
        // With showDots false the 22dp spacer above still stays at the bottom.
        if (showDots) TrayPills(dotIndex, dotCount, Modifier.widthIn(max = 520.dp))
    }
}

/*
 * Turns one fixed date and time into TraySampleClock strings for the current L10n language and
 * locale, and routes tray drawing to a Windows or GNOME view.
 */
// Builds the sample clock values for the tray preview and picks the desktop-specific tray view to draw.

internal fun traySampleClock(): TraySampleClock {
    // Fixed values keep the preview identical on every run instead of following the system clock.
    val sampleDate = LocalDate.of(2026, 11, 23)
    val sampleTime = LocalTime.of(9, 41)
    // English uses a fixed numeric pattern; other languages use the locale's short date style.
    val dateText =
        if (L10n.language == "en") {
            sampleDate.format(L10n.dateFormatter("M/d/uuuu"))
        } else {
            // Setting the locale's DecimalStyle makes digits use that locale's zero digit;
            // otherwise the localized formatter prints ASCII digits.
            sampleDate.format(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
                    .withLocale(L10n.locale)
                    .withDecimalStyle(DecimalStyle.of(L10n.locale)),
            )
        }
    // The clock and weekday patterns pass through t before formatting, unlike the English date
    // pattern.
    return TraySampleClock(
        time = sampleTime.format(L10n.dateFormatter(t("h:mm a"))),
        shortDate = dateText,
        compactDate = sampleDate.format(L10n.dateFormatter(t("EEE MMM d"))),
    )
}

@Composable
internal fun TrayDesktop(data: WidgetFaceData) {
    // Every platform where isWindows() returns false gets the GNOME view.
    if (isWindows()) WindowsDesktop(data) else GnomeDesktop(data)
}

/*
 * Draws a fixed mock desktop scene: a gradient backdrop with a column of shortcut tiles at the top
 * left, the floating widget face at the bottom right and a taskbar along the bottom. All three sit
 * in one Box, so each child is placed by its own align modifier, and later children draw over
 * earlier ones. The only live inputs are the widget data passed in and the clock read during
 * composition. The widget's 58 dp bottom padding clears the 48 dp taskbar with a 10 dp gap.
 */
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

/*
 * Draws a static GNOME desktop mock-up for onboarding, with the app's widget shown in a tray below
 * the top bar. The caller's WidgetFaceData goes unchanged into WidgetFace, and traySampleClock
 * supplies the date and time shown in the bar. Everything sits in one fixed 430dp Box, and each
 * child places itself with align, so the bar and the tray stack by alignment and padding rather
 * than in a column.
 */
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

/*
 * Private Compose helpers for a desktop onboarding step: one draws a row of progress pills for the
 * current position among several steps, the other draws a centered icon-and-caption tile.
 */
// Row of progress pills; pills up to and including index are drawn in the accent color.
@Composable
private fun TrayPills(index: Int, count: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With index 1 and count 4, the first two pills take the accent color and the last two
        // take the divider color. A count of zero draws an empty row.
        repeat(count) {
            // Equal weights split the width left after the 8dp gaps evenly. The 50 percent corner
            // radius gives each 6dp-high pill fully rounded ends.
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (it <= index) Theme.accent else Theme.divider)
            )
        }
    }
}

// ─── Visual helpers ───────────────────────────────────────────────

@Composable
private fun DesktopShortcut(icon: String, label: String) {
    // The fixed 84dp width keeps every tile the same size whatever its label.
    Column(Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The null content description leaves the icon unlabeled for accessibility, so the caption
        // below carries the meaning.
        Image(
            painterResource(icon),
            null,
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(10.dp)),
        )
        // Long labels wrap to at most two lines within the 84dp width.
        Text(
            label,
            color = Color.White,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/*
 * Draws small taskbar-style icons with Compose Canvas: a four-square logo, search, folder and
 * browser glyphs, and a down chevron. Each glyph paints fixed shapes into its own fixed-size
 * canvas, and TaskbarIcon gives any of them a padded, rounded 40dp slot with the content centred.
 */
/**
 * Clipping after sizing rounds the 40dp slot's corners; the 3dp horizontal padding spaces
 * neighbouring icons 6dp apart.
 */
@Composable
private fun TaskbarIcon(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .size(40.dp)
            .clip(RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable fun WindowsLogo() {
    Canvas(modifier = Modifier.size(20.dp)) {
        // Coordinates are on a 20-unit grid scaled to the canvas, so on the 20dp canvas one unit
        // is 1dp.
        val g = size.minDimension / 20f
        fun r(x: Float, y: Float, w: Float, h: Float, c: Color) =
            drawRect(c, Offset(x * g, y * g), Size(w * g, h * g))
        // Squares of 7.8 units at 1 and 11.2 leave a 1-unit margin and a 2.4-unit gap, ending at
        // 19.
        r(1f, 1f, 7.8f, 7.8f, Color(0xFF35A8FF))
        r(11.2f, 1f, 7.8f, 7.8f, Color(0xFF5EE3A0))
        r(1f, 11.2f, 7.8f, 7.8f, Color(0xFF48D7BE))
        r(11.2f, 11.2f, 7.8f, 7.8f, Color(0xFFA8F0C8))
    }
}

@Composable fun SearchGlyph() {
    Canvas(modifier = Modifier.size(20.dp)) {
        // The same stroke's width is reused for the handle so ring and handle match in thickness.
        val g = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6.dp.toPx())
        drawCircle(Color(0xFFE9EEF5), 5.5.dp.toPx(), Offset(8f, 8f), style = g)
        drawLine(Color(0xFFE9EEF5), Offset(12.5f, 12.5f), Offset(16f, 16f), strokeWidth = g.width)
    }
}

@Composable fun FolderGlyph() {
    Canvas(modifier = Modifier.size(22.dp)) {
        drawRoundRect(Color(0xFFF5C94E), topLeft = Offset(2f, 7f), size = Size(18f, 12f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()))
        // The tab spans y 5 to 9 and overlaps the body starting at y 7, so the two shapes join
        // into one folder outline.
        drawRoundRect(Color(0xFFF5C94E), topLeft = Offset(2f, 5f), size = Size(9f, 4f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.dp.toPx()))
    }
}

/*
 * Draws small fixed-size icons with Compose Canvas: an upward chevron, an outlined box split by
 * dividers, three concentric arcs over a dot, and a speaker shape with one sound arc. Each
 * composable stands alone and shares no state. Geometry scales from the canvas size, while stroke
 * widths stay fixed in dp.
 */
@Composable
private fun Chevron() {
    Canvas(Modifier.size(10.dp)) {
        val s = Color(0xFF1B1B1B)
        val w = 1.6.dp.toPx()
        // The two strokes meet at the top centre, forming a caret that points up.
        drawLine(s, Offset(0f, size.height), Offset(size.width / 2, 0f),
            strokeWidth = w, cap = StrokeCap.Round)
        drawLine(s, Offset(size.width / 2, 0f), Offset(size.width, size.height),
            strokeWidth = w, cap = StrokeCap.Round)
    }
}

@Composable
fun BrowserGlyph() {
    val stroke = 1.6.dp
    Canvas(Modifier.size(20.dp)) {
        val c = Color(0xFF444444)
        val w = stroke.toPx()
        // Insetting by a full stroke width keeps the centred stroke of the rectangle inside the
        // canvas instead of clipped at its edges.
        val pad = w
        // Outer square
        drawRect(c,
            topLeft = Offset(pad, pad),
            size = Size(size.width - pad * 2, size.height - pad * 2),
            style = Stroke(width = w))
        // Horizontal divider
        val y = size.height * 0.35f
        drawLine(c, Offset(pad, y), Offset(size.width - pad, y), strokeWidth = w)
        // Vertical divider, starting at the divider
        val x = size.width * 0.5f
        // This line starts at the horizontal divider, not the top, so only the lower section is
        // split in two.
        drawLine(c, Offset(x, y), Offset(x, size.height - pad), strokeWidth = w)
    }
}

@Composable
private fun WifiGlyph(color: Color) {
    Canvas(Modifier.size(14.dp)) {
        val w = 1.6.dp.toPx()
        val cx = size.width / 2
        val cy = size.height
        for (i in 1..3) {
            // With i from 1 to 3, r is about 0.31, 0.63 and 0.94 of the width. All arcs are
            // centred on the bottom middle, and 225° to 315° spans the upper quarter.
            val r = (size.width * i) / 3.2f
            drawArc(
                color = color,
                startAngle = 225f, sweepAngle = 90f, useCenter = false,
                topLeft = Offset(cx - r, cy - r),
                size = Size(r * 2, r * 2),
                style = Stroke(width = w, cap = StrokeCap.Round)
            )
        }
        // The dot is raised by its radius so it sits on the bottom edge rather than being half
        // clipped.
        drawCircle(color, radius = 1.5.dp.toPx(),
            center = Offset(cx, cy - 1.5.dp.toPx()))
    }
}

@Composable
private fun SpeakerGlyph(color: Color) {
    Canvas(Modifier.size(14.dp)) {
        val w = size.width; val h = size.height
        drawRect(color, topLeft = Offset(0f, h * 0.36f), size = Size(w * 0.28f, h * 0.28f))
        // The trapezoid flares from the rectangle's right edge at 0.28w out to 0.62w, widening
        // from 0.28h tall to 0.76h.
        val p = Path().apply {
            moveTo(w * 0.28f, h * 0.36f)
            lineTo(w * 0.62f, h * 0.12f)
            lineTo(w * 0.62f, h * 0.88f)
            lineTo(w * 0.28f, h * 0.64f)
            close()
        }
        drawPath(p, color)
        // Its bounds cover the right half of the canvas, centred vertically, so -50° to 50° opens
        // to the right.
        drawArc(
            color = color,
            startAngle = -50f, sweepAngle = 100f, useCenter = false,
            topLeft = Offset(w * 0.50f, h * 0.25f),
            size = Size(w * 0.50f, h * 0.50f),
            style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}

/*
 * Draws a small battery icon on a Compose canvas, with the outline and cap tinted by the caller's
 * colour.
 */
// Battery glyph: paints the outlined body, a green charge fill and the terminal cap
// in the given colour.
@Composable
private fun BatteryGlyph(c: Color) {
    Canvas(modifier = Modifier.size(width = 22.dp, height = 12.dp)) {
        // The body stops 2dp short of the right edge to leave room for the cap, so at 22dp wide
        // the outline is 20dp wide.
        drawRoundRect(c, Offset(0f, 0f), size = Size(size.width - 2.dp.toPx(), size.height), cornerRadius = CornerRadius(2.5f.dp.toPx()), style = Stroke(width = 1.3f.dp.toPx()))
        // The fill is inset 2dp on each side and spans 55% of the full canvas width, about 12.1dp
        // wide and 8dp tall.
        drawRoundRect(Color(0xFF2E9E5B), Offset(2.dp.toPx(), 2.dp.toPx()), size = Size(size.width * 0.55f, size.height - 4.dp.toPx()), cornerRadius = CornerRadius(1.dp.toPx()))
        // The cap sits flush with the right edge, from 30% to 70% of the height (3.6dp to 8.4dp).
        drawRect(c, Offset(size.width - 1.6f.dp.toPx(), size.height * 0.3f), size = Size(1.6f.dp.toPx(), size.height * 0.4f))
    }
}

/*
 * Draws a preview of the desktop widget: an icon-and-name header, a label, a large value with its
 * unit, a detail line and a line for today. Colours follow the dark flag, text comes from a
 * WidgetFaceData that defaults to its Sample, and fixed labels are passed through t.
 */
// Preview card of the desktop widget, in light or dark style.
@Composable
private fun WidgetFace(dark: Boolean, data: WidgetFaceData = WidgetFaceData.sample) {
    // ink colours the header, unit and today line, while muted colours the small labels and the
    // detail line.
    val ink = if (dark) Color.White else Color(0xFF1D332F)
    val muted = if (dark) Color(0xFFB8BDBB) else Color(0xFF66706C)
    Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description means accessibility services pass over this decorative
            // icon.
            Image(
                painterResource("tlv_icon.png"),
                null,
                Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)),
            )
            Spacer(Modifier.size(8.dp))
            Text(t("The Long View"), color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            data.label ?: t("WON BACK"),
            color = muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        )
        // Bottom alignment sets the small unit against the foot of the 40sp value, and the unit's
        // 8dp bottom padding lifts it off that edge.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                data.value,
                color = if (dark) Color(0xFF7FD6AC) else Green,
                fontSize = 40.sp,
                fontFamily = Theme.displaySerif,
            )
            Text(data.unit, Modifier.padding(bottom = 8.dp), color = ink, fontSize = 15.sp)
        }
        Text(data.detail, color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // The TODAY heading is drawn only when hasSeparateTodayHeading returns true; otherwise
        // todayLine follows the detail line without a heading.
        if (data.hasSeparateTodayHeading()) {
            Text(
                t("TODAY"),
                color = muted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
            )
        }
        Text(data.todayLine(), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
