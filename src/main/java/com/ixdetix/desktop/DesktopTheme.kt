/*
 * Wraps desktop UI content in a Material 3 theme whose color scheme is filled from the shared
 * Theme palette. LongViewDesktopTheme is the entry point: it calls longViewColorScheme while
 * composing and hands the result to MaterialTheme, so content passed in reads these colors from
 * there.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
private fun longViewColorScheme(): ColorScheme {
    val dark = isSystemInDarkTheme()
    // Both branches pass the same Theme values, so the light and dark schemes differ only in the
    // slots left unset here, such as tertiary, which take the defaults of darkColorScheme or
    // lightColorScheme.
    return if (dark) {
        darkColorScheme(
            primary = Theme.accent,
            onPrimary = Theme.onAccent,
            secondary = Theme.sage,
            background = Theme.background,
            onBackground = Theme.textPrimary,
            surface = Theme.cardBackground,
            onSurface = Theme.textPrimary,
            surfaceVariant = Theme.cardBackground,
            onSurfaceVariant = Theme.textSecondary,
            error = Theme.warm,
            outline = Theme.divider
        )
    } else {
        lightColorScheme(
            primary = Theme.accent,
            onPrimary = Theme.onAccent,
            secondary = Theme.sage,
            background = Theme.background,
            onBackground = Theme.textPrimary,
            surface = Theme.cardBackground,
            onSurface = Theme.textPrimary,
            surfaceVariant = Theme.cardBackground,
            onSurfaceVariant = Theme.textSecondary,
            error = Theme.warm,
            outline = Theme.divider
        )
    }
}

@Composable
fun LongViewDesktopTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = longViewColorScheme(),
        content = content
    )
}
