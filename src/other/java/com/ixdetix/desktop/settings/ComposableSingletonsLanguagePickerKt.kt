/*
 * Keeps one shared composable that draws the translated "Language" label in the theme's primary
 * text color for the language picker.
 */
package com.ixdetix.desktop.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

internal object `ComposableSingletons$LanguagePickerKt` {
    internal val `lambda$_248299005`: @Composable () -> Unit = {
        Text(
            text = t("Language"),
            color = Theme.textPrimary,
        )
    }
}
