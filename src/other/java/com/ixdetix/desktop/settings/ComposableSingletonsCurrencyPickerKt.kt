/*
 * Keeps one shared composable that draws the translated "More currencies..." label in the theme's
 * primary text color for the currency picker.
 */
package com.ixdetix.desktop.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

internal object `ComposableSingletons$CurrencyPickerKt` {
    internal val `lambda$696133347`: @Composable () -> Unit = {
        Text(
            text = t("More currencies..."),
            color = Theme.textPrimary,
        )
    }
}
