/*
 * Lays out the body of the habit-cost card in a column: a serif heading, then two breakdown rows
 * shown only when the model has a life forecast, then a tappable "Change" link. Every value is
 * read from AppModel during composition. Tapping the link records a stats event before it runs the
 * caller's callback.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/**
 * Content of the "Your numbers" card: the habit-cost breakdown rows (when a forecast exists)
 * and a "Change" action that opens the settings.
 */
@Composable
private fun ColumnScope.yourNumbersCardContent(appModel: AppModel, onOpenSettings: () -> Unit) {
    Text(
        t("What your habit costs"),
        color = Theme.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = Theme.displaySerif,
    )

    // The breakdown rows only show once there is a forecast to break down.
    if (appModel.hasLifeForecast) {
        // A missing profile falls back to 0.0, so the row still shows instead of being hidden.
        BreakdownRow(
            t("Cigarettes a day"),
            Format.count(appModel.profile?.baselineCigarettesPerDay ?: 0.0),
        )
        HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
        // When no pack price is set, the row shows "--" in place of an amount.
        BreakdownRow(
            t("Price per pack"),
            appModel.settings.pricePerPack?.let { Format.money(it) }
                ?: "--",
        )
    }
    // This divider sits outside the condition, so it always draws, directly under the heading when
    // there is no forecast.
    HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))

    // The click lambda is remembered and keyed on onOpenSettings. It keeps the same identity
    // across recompositions until the callback changes, and the tap is always logged before the
    // callback runs.
    val onChangeClick = remember(onOpenSettings) {
        { Stats.tap("money", "change_numbers"); onOpenSettings() }
    }
    // The 10dp top padding comes before clickable, so it adds space outside the tap area. The 4dp
    // vertical padding comes after it, which makes the tap target larger.
    Text(
        t("Change"),
        modifier = Modifier
            .padding(top = 10.dp)
            .clickable(role = Role.Button, onClick = onChangeClick)
            .padding(vertical = 4.dp),
        color = Theme.accentInk,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
