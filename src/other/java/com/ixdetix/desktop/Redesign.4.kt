/*
 * Renders a label whose font size shrinks until its widest word fits the available width, and can
 * tint one name in the accent colour. FitWords reads its width from BoxWithConstraints and asks
 * fitWordsSize for a size, which remember caches until an input changes. It then draws Text at
 * that size, using the styled string from accentedName when an accent is given. fitWordsSize
 * splits the text into words, measures each one unwrapped, and lowers the size by six percent per
 * pass down to the floor.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Fit-words ─────────────────────────────────────────────────────────────────
//
// Sizes to the WIDEST span of text WITHOUT breaking inside a word, stepping down
// smoothly to fit and never below `floor`.

/** Returns [text] with the first occurrence of the trimmed [name] drawn in the accent ink. */
@Composable
fun accentedName(text: String, name: String?): AnnotatedString {
    // A null, empty or all-space name yields the plain text with no styling.
    val n = name?.trim()?.takeIf { it.isNotEmpty() } ?: return AnnotatedString(text)
    // Only the first match is tinted; if the name is not found, the text comes back unstyled.
    val i = text.indexOf(n).takeIf { it >= 0 } ?: return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        addStyle(SpanStyle(color = Theme.accentInk), i, i + n.length)
    }
}


/**
 * Width is taken in whole dp, and the size is recomputed only when a remember key changes, so
 * color, lineHeight, alignment, maxLines and accent affect drawing but never the chosen size.
 */
@Composable
fun FitWords(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Center,
    floor: TextUnit = 6.sp,
    fontFamily: FontFamily? = null,
    maxLines: Int = Int.MAX_VALUE,
    accent: String? = null,
    breakAtHyphens: Boolean = true,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        // An unbounded parent gives an infinite maxWidth, which toInt turns into Int.MAX_VALUE, so
        // fitWordsSize keeps the requested size.
        val room = maxWidth.value.toInt()
        // The Text is laid out six dp narrower than the width used for fitting, clamped at zero.
        val avail = maxOf(0, room - 6).dp
        val fittedSize = remember(text, room, fontSize, fontWeight, letterSpacing, floor, fontFamily, breakAtHyphens) {
            fitWordsSize(measurer, TextStyle.Default, text, fontSize, fontWeight, letterSpacing, room, floor, fontFamily, breakAtHyphens)
        }
        Text(
            text = if (accent != null) accentedName(text, accent) else AnnotatedString(text),
            fontSize = fittedSize,
            style = TextStyle(fontWeight = fontWeight, color = color, fontFamily = fontFamily, lineHeight = lineHeight, letterSpacing = letterSpacing),
            modifier = Modifier.width(avail),
            textAlign = textAlign,
            maxLines = maxLines,
        )
    }
}

/**
 * The highest size (stepping down from [fontSize] to [floor]) at which the widest
 * span of [text] — measured with no wrapping — still fits [room].
 */
fun fitWordsSize(
    measurer: TextMeasurer,
    base: TextStyle,
    text: String,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    letterSpacing: TextUnit,
    room: Int,
    floor: TextUnit,
    fontFamily: FontFamily? = null,
    breakAtHyphens: Boolean = true,
): TextUnit {
    // A zero, negative or unbounded width gives no basis for shrinking, so the requested size is
    // returned unchanged.
    if (room <= 0 || room == Int.MAX_VALUE) return fontSize
    // Break only at hyphens (if requested) — never mid-syllable — so a long word
    // like "values-attachment" fits as "values-" / "attachment".
    val words = text.split(' ').filter { it.isNotEmpty() }.flatMap {
        if (breakAtHyphens) it.split(Regex("(?<=-)")).filter { t -> t.isNotEmpty() } else listOf(it)
    }
    // Blank text has nothing to measure.
    if (words.isEmpty()) return fontSize
    var size = fontSize.value
    while (true) {
        val span = base.merge(
            TextStyle(
                fontSize = size.sp,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
            ),
        )
        // Each word is measured on a single line, so this is its full natural width at the current
        // size.
        val widest = words.maxOf { word -> measurer.measure(word, span, softWrap = false, maxLines = 1).size.width }
        // Returns as soon as the widest word fits, or once the floor is reached even if the word
        // still overflows.
        if (widest <= room || size <= floor.value) return size.sp
        // Example: from 12sp with floor 6sp the sizes run 12, 11.28, 10.60 and so on; the twelfth
        // step would give about 5.71, which is clamped to 6, and the floor test then ends the
        // loop.
        size = maxOf(floor.value, size * 0.94f)
    }
}
