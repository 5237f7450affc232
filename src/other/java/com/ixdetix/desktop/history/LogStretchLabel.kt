package com.ixdetix.desktop.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

// Label for the action that logs a stretch of days.
internal val logStretchLabel: @Composable () -> Unit = @Composable {
    // The text goes through t, so the label follows the active translation.
    Text(t("Log a stretch of days"), color = Theme.textPrimary)
}
