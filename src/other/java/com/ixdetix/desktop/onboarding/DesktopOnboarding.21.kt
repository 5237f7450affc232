/*
 * Wraps composable content so that windows larger than a 1100 by 760 dp baseline render it bigger,
 * by overriding the density it sees.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.math.min

/** Grows the content with the window by scaling the density between 1 and 1.6 times. */
@Composable
fun ScaledForLargeWindow(content: @Composable () -> Unit) {
    BoxWithConstraints {
        val density = LocalDensity.current
        // The tighter axis decides: at 1650 by 912 dp, width gives 1.5 and height 1.2, so the
        // factor is 1.2, while smaller windows stay at 1.
        val factor = min(maxWidth.value / 1100f, maxHeight.value / 760f).coerceIn(1f, 1.6f)
        // Keeping fontScale lets text grow only through the scaled density.
        CompositionLocalProvider(LocalDensity provides Density(density.density * factor, density.fontScale)) {
            content()
        }
    }
}
