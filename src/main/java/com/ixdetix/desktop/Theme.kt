/*
 * Holds the app's shared colors, shapes and sizes in one object. Each color is read through a
 * composable getter that picks a dark or light value from the system theme, so colors can only be
 * read inside composition. Shapes and window sizes are fixed values, and outlinedFieldColors
 * combines several color tokens into one text field color set.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

object Theme {
    val background: Color
        /**
         * In every color getter the first value is used in dark mode and the second in light mode.
         */
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF191918) else Color(0xFFF6F8F7)
    val cardBackground: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF252523) else Color(0xFFFFFFFF)
    val textPrimary: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFFF1EEE6) else Color(0xFF2D2921)
    val textSecondary: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFFB5B0A6) else Color(0xFF6B655A)

    val accent: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF8BB5B0) else Color(0xFF4C7470)

    // Content color drawn on top of the accent color
    val onAccent: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF25221B) else Color.White

    val sage: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF8C9E87) else Color(0xFF99AA92)
    // Sage variant for text
    val sageInk: Color
        /**
         * In dark mode sageInk is the same as sage; only light mode uses a darker shade for text.
         */
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF8C9E87) else Color(0xFF677262)
    // Accent variant for text
    val accentInk: Color
        /**
         * As with sageInk, this matches accent in dark mode and is darker only in light mode.
         */
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF8BB5B0) else Color(0xFF446865)

    val divider: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF474540) else Color(0xFFDBD4C7)

    val warm: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFFD1AB73) else Color(0xFF8A693B)

    val displaySerif = FontFamily.Serif

    val cardCornerRadius = 24.dp
    val controlCornerRadius = 16.dp
    /**
     * The shapes are built from the radii above, so changing a radius changes its shape.
     */
    val cardShape = RoundedCornerShape(cardCornerRadius)
    val controlShape = RoundedCornerShape(controlCornerRadius)

    val minWindowWidth = 760.dp
    val minWindowHeight = 560.dp

    /**
     * This is larger than minWindowWidth, so a window at its smallest width is below this
     * breakpoint.
     */
    val wideWindowBreakpoint = 900.dp
    /**
     * This has the same value as minWindowWidth.
     */
    val twoColumnContentWidth = 760.dp

    /** Spacing steps (the offer page's padding). */
    object Space {
        val S = 8.dp
        val L = 24.dp
        val XL = 32.dp
    }

    /**
     * This must be composable because it reads the color getters. The field's fill matches the
     * page background, and the border and label switch from divider and textSecondary to accent
     * when focused.
     */
    @Composable
    fun outlinedFieldColors() = OutlinedTextFieldDefaults.colors(
        cursorColor = accent,
        unfocusedBorderColor = divider,
        focusedBorderColor = accent,
        unfocusedTextColor = textPrimary,
        focusedTextColor = textPrimary,
        unfocusedContainerColor = background,
        focusedContainerColor = background,
        focusedLabelColor = accent,
        unfocusedLabelColor = textSecondary
    )
}
