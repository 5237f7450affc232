/*
 * Draws a fixed 13 dp square close glyph in the theme's secondary text color, labelled for hiding
 * the small window.
 */
package com.ixdetix.desktop.window

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

@Composable
internal fun HideWindowIcon() {
    // The translated text is passed as the icon's content description for accessibility and is not
    // drawn.
    Icon(
        Icons.Filled.Close,
        t("Hide the small window"),
        Modifier.width(13.dp).height(13.dp),
        Theme.textSecondary
    )
}
