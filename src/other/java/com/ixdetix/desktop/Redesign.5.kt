/*
 * Renders a horizontal row of statistic cells, each an equal-width column with an optional label,
 * an auto-sized value and an optional caption. The theme's divider colour is passed to
 * drawRuleBehind, which paints behind the cells. Clicks on a cell go to cellClick together with
 * the tap area read from LocalTapArea.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.format.i18n.L10n

@Composable
fun StatRow(
  cells: List<StatCell>,
  // Upper bound for the auto-sized value text, which steps down from here to 14.sp.
  valueSize: Int = 30,
  modifier: Modifier = Modifier,
) {
  // Read once during composition and captured by every cell's click lambda.
  val area = LocalTapArea.current
  // The divider colour at 70% alpha, built once per composition and shared by all rules.
  val ruleColor = Theme.divider.copy(alpha = 0.7f)
  Row(
    modifier = modifier
      .fillMaxWidth()
      // Divider-coloured rules drawn behind the cells.
      .drawBehind { drawRuleBehind(cells, ruleColor, this) },
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // Each column has weight 1f, so the cells share the width equally: three cells get a third
    // each. Only cells whose onClick is non-null become clickable, with the Button role.
    cells.forEach { cell ->
      Column(
        modifier = Modifier
          .weight(1f)
          .then(if (cell.onClick != null) Modifier.clickable(role = Role.Button) { cellClick(cell, area) } else Modifier)
          .padding(horizontal = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // A null label is skipped entirely, so the value moves up to the top of the column.
        cell.label?.let { label ->
          // Labels are uppercased in the active locale and drawn with loose tracking.
          FitWords(
            text = label.uppercase(L10n.locale), fontSize = 11.sp, color = Theme.textSecondary,
            letterSpacing = labelTracking(1.2f),
          )
        }
        // At most two lines; the size steps down from the caller's cap to 14.sp to fit the cell.
        BasicText(
          text = cell.value,
          modifier = Modifier.padding(top = 6.dp),
          style = TextStyle(
            color = Theme.textPrimary,
            fontWeight = FontWeight.Medium,
            fontFamily = Theme.displaySerif, textAlign = TextAlign.Center,
          ),
          maxLines = 2,
          autoSize = TextAutoSize.StepBased(minFontSize = 14.sp, maxFontSize = valueSize.sp, stepSize = 1.sp),
        )
        cell.caption?.let { caption ->
          // Tie-break the final word with a nbsp so it ends a line as a unit, never alone.
          val hard = caption.lastIndexOf(' ').takeIf { it > 0 }
          val text = if (hard != null) caption.replaceRange(hard, hard + 1, "\u00A0") else caption
          FitWords(
            text = text,
            modifier = Modifier.padding(top = 4.dp),
            fontSize = 12.sp,
            color = Theme.textSecondary,
            lineHeight = 17.sp,
          )
        }
      }
    }
  }
}
