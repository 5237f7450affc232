/*
 * Supplies small pieces of a Compose screen: semantics for the share button and the title, a
 * width-fitting text composable, stat-row divider drawing and a stat-cell tap handler. The fitting
 * text reads the container's maximum width from its constraints and gets a font size from
 * fitWordsSize. It then rewrites hyphens in the text and the accent, scales the line height to
 * match the chosen size, and renders full width. Dividers split the draw area into equal-width
 * columns, one per cell.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.ixdetix.format.i18n.t

private fun SemanticsPropertyReceiver.shareIconButtonSemantics() {
    // The description goes through t, so screen readers hear the translated phrase.
    contentDescription = t("Share your progress")
}

/** Marks the screen title as a heading for accessibility services. */
private fun SemanticsPropertyReceiver.screenHeaderSemantics() {
    heading()
}

/** Text whose size steps down to the largest that whole-word-fits the container width, never
 *  below [floor]. */
@Composable
private fun BoxWithConstraintsScope.fitWordsContent(
    measurer: androidx.compose.ui.text.TextMeasurer,
    text: String,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    letterSpacing: TextUnit,
    floor: TextUnit,
    fontFamily: FontFamily?,
    breakAtHyphens: Boolean,
    accent: String?,
    lineHeight: TextUnit,
    color: Color,
    textAlign: TextAlign,
    maxLines: Int,
) {
    // This width is the pixel maximum of the enclosing box, passed to fitWordsSize as the room to
    // fit.
    val room = constraints.maxWidth
    val style = LocalTextStyle.current
    val size = fitWordsSize(measurer, style, text, fontSize, fontWeight, letterSpacing, room, floor, fontFamily, breakAtHyphens)
    // Hyphens become break points when breakAtHyphens is set, otherwise non-breaking hyphens.
    val display = accentedName(if (breakAtHyphens) text.replace("-", "-\u200B") else text.replace("-", "\u2011"), if (breakAtHyphens) accent?.replace("-", "-\u200B") else accent?.replace("-", "\u2011"))
    // Unspecified passes through unchanged. For example, lineHeight 40sp with fontSize 32sp shrunk
    // to 24sp gives 40 × 0.75 = 30sp.
    val scaled = if (lineHeight == TextUnit.Unspecified) lineHeight
        else lineHeight * (size.value / fontSize.value)   // keep stacked lines tight when shrunk
    Text(
        display,
        color = color,
        fontSize = size,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = scaled,
        maxLines = maxLines,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The stat-row separators: one rule per gap between cells, `cells.size - 1` in all.
 */
private fun DrawScope.statRowDividers(cells: List<StatCell>, rule: Color) {
    for (edge in 1 until cells.size) {                 // gap i sits left of cell i; none trails
        // Columns are equal width. For 3 cells on a 300px width, lines fall at x = 100 and 200. An
        // empty or one-cell list draws nothing.
        val x = size.width * edge / cells.size
        // Each line is inset 4dp from the top and bottom, with a 1dp stroke.
        drawLine(rule, Offset(x, 4.dp.toPx()), Offset(x, size.height - 4.dp.toPx()), 1.dp.toPx())
    }
}

/** A stat-row cell tap: logs it for the area, then runs the cell's action. */
private fun statCellTap(cell: StatCell, area: String) {
    // The tap is logged before the cell's own action runs.
    areaTap(area, cell.tag)
    cell.onClick()
}
