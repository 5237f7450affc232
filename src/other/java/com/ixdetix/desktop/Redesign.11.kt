/*
 * Lays out two composables side by side in equal-width columns and makes both as tall as the
 * taller one. Each box reports its pixel height through onSizeChanged into remembered state. The
 * larger of the two becomes a minimum height that is applied to both boxes and also provided to
 * their content. The first composition uses zero, and recomposition follows once sizes are
 * reported.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

// Minimum height shared by both cells of an equal-height row.
private val LocalRowMinHeight = compositionLocalOf { 0.dp }

// Two weighted boxes that both take the taller of their measured heights and
// pass that minimum height down through LocalRowMinHeight.
@Composable
private fun BoxWithConstraintsScope.EqualHeightRowContent(
    gap: Dp,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    // Measured sizes are reset whenever the available width changes.
    var firstHeight by remember(maxWidth) { mutableIntStateOf(0) }
    var secondHeight by remember(maxWidth) { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val rowMinHeight = with(density) {
        // Heights are stored in pixels: at density 2.0, heights of 120 and 200 px give a 100.dp
        // minimum.
        max(firstHeight, secondHeight).toDp()
    }
    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
        // propagateMinConstraints stretches the content to the minimum height instead of leaving
        // it at its natural height. The reported size includes that minimum, so a box's height
        // stays at least the other's until maxWidth changes and the state resets.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = rowMinHeight)
                .onSizeChanged { firstHeight = it.height },
            propagateMinConstraints = true,
            contentAlignment = Alignment.TopStart,
        ) {
            // Nested content reads the same shared minimum through LocalRowMinHeight.
            CompositionLocalProvider(LocalRowMinHeight provides rowMinHeight) {
                first()
            }
        }
        // Mirrors the first box but records secondHeight.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = rowMinHeight)
                .onSizeChanged { secondHeight = it.height },
            propagateMinConstraints = true,
            contentAlignment = Alignment.TopStart,
        ) {
            CompositionLocalProvider(LocalRowMinHeight provides rowMinHeight) {
                second()
            }
        }
    }
}
