/*
 * Lays out two composables in a row at equal widths, stretching the shorter one to the measured
 * height of the taller.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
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

// Two equally weighted slots side by side. Each slot reports its measured
// height into shared state, and both are then sized to the taller one.
@Composable
private fun EqualHeightRow(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
    spacing: Dp,
) {
    // Heights are raw pixels reported by onSizeChanged, and zero means a slot has not been
    // measured yet.
    var aHeight by remember { mutableIntStateOf(0) }
    var bHeight by remember { mutableIntStateOf(0) }
    // Converts the larger pixel height to Dp at the current density, so 300 px at density 2 gives
    // 150.dp.
    val heightDp: Dp = with(LocalDensity.current) {
        maxOf(aHeight, bHeight).toDp()
    }
    Row(verticalAlignment = Alignment.Top) {
        // While heightDp is zero no height is forced, so the first pass lets each slot take its
        // natural height.
        Box(
            modifier = Modifier
                .weight(1f)
                .then(if (heightDp > 0.dp) Modifier.heightIn(min = heightDp) else Modifier),
            content = { Box(Modifier.onSizeChanged { aHeight = it.height }) { first() } },
        )
        // The spacer's width is taken first, and the two weighted boxes split the remaining width
        // evenly.
        Spacer(Modifier.width(spacing))
        // Uses the same modifier chain as the first box but writes into bHeight.
        Box(
            modifier = Modifier
                .weight(1f)
                .then(if (heightDp > 0.dp) Modifier.heightIn(min = heightDp) else Modifier),
            content = { Box(Modifier.onSizeChanged { bHeight = it.height }) { second() } },
        )
    }
}
