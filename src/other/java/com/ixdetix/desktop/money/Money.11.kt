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

