/*
 * Lays out an onboarding screen as a full-height column in which a content area fills all height
 * the footer leaves and the footer sits at the bottom. Both groups are centered, capped in width
 * and padded 28dp on each side, with 12dp between children. Content is top-aligned and gets 8dp
 * vertical padding when compact instead of 12dp. footerMaxWidth defaults to maxContentWidth, so
 * both groups line up unless it is overridden.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// --- Helper composable that lays out a content area above a footer ---
@Composable
fun OnboardingScaffold(
    compact: Boolean = false,
    maxContentWidth: Dp = 760.dp,
    footerMaxWidth: Dp = maxContentWidth,
    footer: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxSize gives the column a bounded height, which the weighted box below needs so it has
    // space to take.
    Column(modifier = Modifier.fillMaxSize()) {
        // The footer is measured at its natural height and this box gets the rest: a 700dp window
        // with a 100dp footer leaves 600dp for content.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // Content group
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = maxContentWidth)
                    .fillMaxWidth()
                    .let { mod -> if (compact) mod.padding(horizontal = 28.dp, vertical = 8.dp) else mod.padding(horizontal = 28.dp, vertical = 12.dp) },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = content,
            )
        }

        // Footer group (kept below the content area).
        Column(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = footerMaxWidth)
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .padding(top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = footer,
        )
    }
}
