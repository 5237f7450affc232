/*
 * Holds one shared composable lambda that draws the close icon at a fixed 13 by 13 dp, tinted with
 * the theme's secondary text color and given a translated content description for screen readers.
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

/**
 * Because the lambda is stored in a field of an object, every caller reuses the same instance
 * rather than creating a new lambda each time.
 */
internal object `ComposableSingletons$MiniWindowKt` {
    /** Close icon of the button that hides the small window. */
    internal val `lambda$1690064409`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = t("Hide the small window"),
            tint = Theme.textSecondary,
            modifier = Modifier.width(13.dp).height(13.dp),
        )
    }
}
