/*
 * Lays out an upgrade screen as two regions inside a BoxWithConstraints: a scrolling content area
 * and a pinned pane, arranged from the constraint sizes. The caller's ScrollState drives only the
 * content area. In the side-by-side case the pinned pane scrolls with its own remembered state. In
 * the stacked case it does not scroll, sits under a divider at its measured height, and leaves the
 * weighted content column the rest. Each branch calls content and pinned exactly once.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme

// Layout for the pinned offer. It picks a split (side by side) or stacked
// arrangement from the available size and places the content and the pinned
// pane in it.
@Composable private fun BoxWithConstraintsScope.pinnedOfferLayoutBox(
    scroll: ScrollState,
    content: @Composable () -> Unit,
    pinned: @Composable () -> Unit,
) {
    // Side by side on short landscape viewports, on moderately wide ones and on
    // any viewport at least 1000dp wide; stacked otherwise.
    val landscape = (maxWidth > maxHeight && maxHeight < 500.dp) ||
        (maxWidth >= maxHeight * 1.15f && maxHeight < 720.dp && maxWidth >= 640.dp) ||
        maxWidth >= 1000.dp
    // Caps both stacked columns at 560dp; the side-by-side branch never applies it, so content
    // there spans the whole weighted column.
    val contentMax = 560.dp
    val isLandscape = landscape
    // Same 500dp threshold as the first landscape test, so every compact viewport is also side by
    // side; e.g. 800x450dp is landscape and compact.
    val isCompact = maxHeight < 500.dp

    // Checked in order, so a compact viewport keeps 400dp even when 1000dp or wider. A 1200dp-wide
    // viewport gets 504dp, and a 700x600dp one (landscape by the second test) gets 350dp.
    val sidebarWidth = when {
        isCompact -> 400.dp
        maxWidth >= 1000.dp -> (maxWidth * 0.42f)
        else -> maxWidth / 2
    }

    // The pane fills the row height, so its height is the full constraint height.
    val sidebarHeight = maxHeight

    if (isLandscape) {
        // The divider and pane have fixed widths, so the weighted content column gets maxWidth
        // minus sidebarWidth minus 1dp.
        Row(Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start, // Pack content to the left
            verticalAlignment = Alignment.Top,
        ) {
            // Scrollable Visuals Column (Left Side)
            // Weight 1f lets it take the space the right pane leaves.
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(scroll).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) { content() }
            // A 1dp vertical divider between the two panes.
            Box(Modifier.fillMaxHeight().width(1.dp).background(Theme.textSecondary.copy(alpha = 0.28f)))

            // Right Pane: the pinned part in its own scrollable column
            Column(
                modifier = Modifier
                    .width(sidebarWidth)
                    .fillMaxHeight()
                    .background(Theme.background) // Ensure background covers the full height
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Provide a denser UI scale on short panes so more copy/CTAs fit
                val baseDensity = LocalDensity.current
                // Below 500dp, which is exactly the compact case, dp and sp both convert to pixels
                // through the scaled density. Text and spacing in the pane then render at 80%,
                // while fontScale passes through unchanged.
                val compactScale = if (sidebarHeight < 500.dp) 0.8f else 1.0f
                CompositionLocalProvider(
                    LocalDensity provides Density(
                        baseDensity.density * compactScale,
                        baseDensity.fontScale
                    )
                ) {
                    // Tall panes place pinned children directly in the outer 8dp spacing. Short
                    // panes wrap them in a 10dp-spaced column, which at the 0.8 scale also draws
                    // as 8dp.
                    if (sidebarHeight >= 500.dp) {
                        pinned()
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) { pinned() }
                    }
                }
            }
        }
    } else {
        // PORTRAIT Layout
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top, // Pack content to top
            horizontalAlignment = Alignment.Start, // Align children to start for full-width background
        ) {
            // Scrollable Content Column
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).wrapContentWidth(
                    Alignment.CenterHorizontally
                ).widthIn(max = contentMax).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { content() }

            // Divider
            Box(
                Modifier.fillMaxWidth().height(1.dp).background(Theme.textSecondary.copy(alpha = 0.28f))
            )

            // Pinned Bottom Column
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Theme.background)
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .widthIn(max = contentMax)
                    .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { pinned() }
        }
    }
}
