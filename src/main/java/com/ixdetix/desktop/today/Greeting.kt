/*
 * Turns a raw name and hour into a translated day-part greeting, then renders such a line as a
 * centered heading. greetingLine asks ProfileNameRules.greeting for the day part and an optional
 * name, and picks the matching translation key. GreetingHeader takes that finished line plus the
 * same name, measures it, and moves the name onto its own line only when needed. The split relies
 * on the ", " that greetingLine puts before the name.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.accentedName
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.i18n.t

/**
 * Warm greeting + day-part line using [ProfileNameRules.greeting].
 *
 * Day-part rules:
 *   - [ProfileNameRules.DayPart.MORNING]   -> "Good morning[, name]"
 *   - [ProfileNameRules.DayPart.AFTERNOON] -> "Good afternoon[, name]"
 *   - [ProfileNameRules.DayPart.EVENING]   -> "Good evening[, name]"
 */

/** Composes the warm greeting line for [rawName] at [hour]. */
fun greetingLine(rawName: String, hour: Int): String {
    // When g.name is null the bare phrase is used, so an empty or rejected name yields, for
    // example, just "Good morning" with no trailing comma.
    val g = ProfileNameRules.greeting(rawName, hour)
    // English source = string key (args mirror the trailing `%1$s` placeholder).
    // A non-null name composes in the greeting string.
    return when (g.dayPart) {
        // The when has no else branch, so the compiler makes it cover every DayPart; a new day
        // part needs its own branch here.
        ProfileNameRules.DayPart.MORNING ->
            g.name?.let { t("Good morning, %1\$s", it) } ?: t("Good morning")
        ProfileNameRules.DayPart.AFTERNOON ->
            g.name?.let { t("Good afternoon, %1\$s", it) } ?: t("Good afternoon")
        ProfileNameRules.DayPart.EVENING ->
            g.name?.let { t("Good evening, %1\$s", it) } ?: t("Good evening")
    }
}

/**
 * Renders the greeting as a centered serif display title.
 *
 * A [BoxWithConstraints] reads the real measured width and inserts `\n` before
 * ", <name>" only when the one-line string overflows, so short greetings stay
 * on one line.
 */
@Composable
fun GreetingHeader(line: String, name: String? = null) {
    // The 44dp minimum height keeps the header's space steady even when the text is short.
    Box(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(bottom = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Remembered so the same measurer is reused across recompositions rather than rebuilt each
        // time.
        val measurer = rememberTextMeasurer()
        // This style must match the size, weight and font of the Text below, or the fit test would
        // measure different text than what is drawn.
        val style = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Medium, fontFamily = Theme.displaySerif)
        // The 52dp side padding shrinks constraints.maxWidth, so the fit test uses the width left
        // after padding.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 52.dp)) {
            // If the one-line string fits the available width, keep it on one line;
            // otherwise put the name on its own line after the comma.
            val fitsOnOne = measurer.measure(line, style, softWrap = false, maxLines = 1).size.width <= constraints.maxWidth
            // Example: if "Good evening, Alexandra" is wider than maxWidth and a name is given, it
            // becomes "Good evening,\nAlexandra"; only the first ", " is replaced. With no name
            // the line is kept and left to normal wrapping.
            val shown = if (fitsOnOne || name == null || !line.contains(", ")) line
                        else line.replaceFirst(", ", ",\n")
            // Tint only the name with accent; keep the greeting phrase in text color.
            // Zero-width space after each hyphen adds a soft wrap opportunity,
            // preventing a mid-word hyphen break. U+200B is invisible at render time.
            val annotated = accentedName(shown.replace("-", "-\u200B"), name?.replace("-", "-\u200B"))
            // Marked as a heading for accessibility; maxLines 3 caps the height even with the
            // forced break plus wrapping.
            Text(
                text = annotated,
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                color = Theme.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Theme.displaySerif,
                textAlign = TextAlign.Center,
                lineHeight = 34.sp,
                maxLines = 3,
            )
        }
    }
}
