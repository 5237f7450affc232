/*
 * Renders the money screen's cards for nicotine substitutes. ExtraCard shows the net saving or
 * extra cost for one pouch or vape habit, with a BreakdownRow for each detail line under a
 * divider. NeedsPriceContent is a prompt that sends the user to Settings when no pack price has
 * been set. Labels go through t for translation, and figures go through Format.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.HabitIcon
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

@Composable
private fun ExtraCard(item: AppModel.ExtraMoney) {
    // Any habit type other than "nicotine_pouches" counts as vapes, so every label below uses pod
    // wording for it.
    val isPouches = item.extra.habit.type == "nicotine_pouches"

    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column {
            // Giving the habit name weight(1f) makes it take the free space, which pushes the
            // saved total to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HabitIcon(habit = item.extra.habit, size = 24.dp)

                Text(
                    text = if (isPouches) t("Nicotine pouches") else t("Vapes"),
                    modifier = Modifier.weight(1f),
                    color = Theme.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )

                // A negative total means the substitute cost more than it saved.
                Text(
                    text = Format.money(item.saved),
                    color = if (item.saved < 0) Theme.warm else Theme.accent,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            HorizontalDivider(color = Theme.divider)
            // The sign of avoided picks the label, and abs shows only its size. For example,
            // avoided = -3 on a vape gives "Extra pods used" with 3. The two negative branches
            // must come before isPouches, or a negative pouch count would read "Pouches not used".
            BreakdownRow(
                label =
                    when {
                        item.avoided < 0 && isPouches -> t("Extra pouches used")
                        item.avoided < 0 -> t("Extra pods used")
                        isPouches -> t("Pouches not used")
                        else -> t("Pods not used")
                    },
                value = Format.count(kotlin.math.abs(item.avoided)),
            )
            HorizontalDivider(color = Theme.divider)
            // A null pricePerPack is shown as zero money, so the row still appears.
            BreakdownRow(
                label =
                    if (isPouches) t("Price per can") else t("Price per pod"),
                value = Format.money(item.extra.pricePerPack ?: 0.0),
                isMuted = true,
            )
        }
    }
}

/**
 * Shared label and value line for ExtraCard. The label takes the remaining width. isMuted shows
 * the value in secondary colour and normal weight, as used for the unit price.
 */
@Composable
private fun BreakdownRow(
    label: String,
    value: String,
    isMuted: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, modifier = Modifier.weight(1f), color = Theme.textSecondary, fontSize = 14.sp)
        Text(
            text = value,
            color = if (isMuted) Theme.textSecondary else Theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (isMuted) FontWeight.Normal else FontWeight.SemiBold,
        )
    }
}

@Composable
private fun NeedsPriceContent(onOpenSettings: () -> Unit) {
    // Material3 Card content is a ColumnScope, so the icon, texts and button stack vertically
    // without an explicit Column.
    Card {
        Icon(
            Icons.Filled.CreditCard,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Theme.accent,
        )
        Text(
            t("Add your price per pack"),
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            color = Theme.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            t("Set what a pack costs you under Money saved in Settings, and this screen will work out what quitting is saving you."),
            color = Theme.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // The click goes straight to onOpenSettings. The test tag lets UI tests find this button.
        PrimaryButton(
            text = t("Open Settings"),
            modifier = Modifier.padding(top = 16.dp),
            testTag = "open_settings",
            onClick = onOpenSettings,
        )
    }
}
