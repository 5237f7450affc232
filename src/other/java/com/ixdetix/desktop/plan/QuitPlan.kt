/*
 * Renders a single prompt asking how long the user wants to take, using the theme's primary text
 * colour.
 */
package com.ixdetix.desktop.plan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

@Composable
internal fun TakeTimePrompt() {
    // The explicit colour and 20 sp size override any surrounding text style.
    Text(text = t("How long do you want to take?"), color = Theme.textPrimary, fontSize = 20.sp)
}
