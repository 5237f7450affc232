/*
 * Builds the scrollable body of an adaptive layout that shows an optional header and then two
 * panes, either side by side or stacked. A single width decision picks both the padding and the
 * arrangement, and the caller's weight sets how the side-by-side row is split.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Part of the adaptive two-column layout: the scrollable content that shows the
// optional header, then the primary and secondary panes side by side when the
// width allows it, or stacked in one column otherwise.
@Composable
private fun BoxWithConstraintsScope.adaptiveTwoColumnContent(
    scrollState: ScrollState,
    topPadding: Dp?,
    header: (@Composable () -> Unit)?,
    primaryWeight: Float,
    primary: @Composable ColumnScope.() -> Unit,
    secondary: @Composable ColumnScope.() -> Unit,
) {
    // Computed once so the padding and the pane arrangement always follow the same decision.
    val wide = wantsTwoColumns()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(
                start = if (wide) 28.dp else 20.dp,
                top = topPadding ?: if (wide) 12.dp else 20.dp,
                end = if (wide) 28.dp else 20.dp,
                bottom = if (wide) 28.dp else 20.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // With no header nothing is emitted, and the 16dp gaps fall only between children that
        // exist.
        header?.invoke()
        if (wide) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights share the row width left after the 24dp gap; primaryWeight 0.6 gives 0.6
                // and 0.4, so it must lie strictly between 0 and 1 for both weights to stay
                // positive.
                Column(
                    modifier = Modifier.weight(primaryWeight),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    content = primary,
                )
                Column(
                    modifier = Modifier.weight(1f - primaryWeight),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    content = secondary,
                )
            }
        } else {
            // Both lambdas run in one ColumnScope, so their children become siblings spaced 20dp
            // apart, primary first.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                content = {
                    primary()
                    secondary()
                },
            )
        }
    }
}
