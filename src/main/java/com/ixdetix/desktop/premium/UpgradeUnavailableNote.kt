/*
 * Shows a localized semibold notice, in the theme's primary text colour, saying that Premium can't
 * be bought right now.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * As a ColumnScope extension, it can only be called inside a Column.
 */
@Composable
fun ColumnScope.UpgradeUnavailableNote() {
    Text(
        text = t("Premium is not available to buy right now."),
        color = Theme.textPrimary,
        fontWeight = FontWeight.SemiBold,
    )
}
