/*
 * Renders one 20sp localized prompt, in the theme's primary text colour, asking how long the user
 * wants to take.
 */
package com.ixdetix.desktop.plan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

@Composable
fun HowLongPrompt() {
    Text(text = t("How long do you want to take?"), color = Theme.textPrimary, fontSize = 20.sp)
}
