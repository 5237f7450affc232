/*
 * Turns one fixed date and time into TraySampleClock strings for the current L10n language and
 * locale, and routes tray drawing to a Windows or GNOME view.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.runtime.Composable
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.time.format.FormatStyle

// Builds the sample clock values for the tray preview and picks the desktop-specific tray view to draw.

fun traySampleClock(): TraySampleClock {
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
        clock = sampleTime.format(L10n.dateFormatter(t("h:mm a"))),
        date = dateText,
        weekday = sampleDate.format(L10n.dateFormatter(t("EEE MMM d"))),
    )
}

@Composable
fun TrayDesktop(data: WidgetFaceData) {
    // Every platform where isWindows() returns false gets the GNOME view.
    if (isWindows()) WindowsDesktop(data) else GnomeDesktop(data)
}
