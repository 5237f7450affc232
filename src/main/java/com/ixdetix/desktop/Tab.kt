/*
 * Four navigation tabs, each pairing a label passed through t with an outlined
 * Material icon. Since these are enum constructor arguments, each label is resolved once, when the
 * enum is first initialized.
 */
package com.ixdetix.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

import com.ixdetix.format.i18n.t

internal enum class Tab(val label: String, val icon: ImageVector) {
    TODAY(t("Today"), Icons.Outlined.WbSunny),
    PROGRESS(t("Progress"), Icons.Outlined.CheckCircle),
    MONEY(t("Money Saved"), Icons.Outlined.Payments),
    CRAVINGS(t("Cravings"), Icons.Outlined.Air),
}
