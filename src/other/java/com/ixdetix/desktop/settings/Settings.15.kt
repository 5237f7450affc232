package com.ixdetix.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.LifeTables
import com.ixdetix.format.Format
import com.ixdetix.format.LifeTableChoiceDisplay
import com.ixdetix.format.i18n.t

// The contents of the baseline card, with its cigarette figures, forecast note,
// country row and fallback notice.
@Composable
private fun ColumnScope.BaselineCardContent(
    appModel: AppModel,
    choice: LifeTables.Choice,
    countryName: String,
    onOpenCountryPicker: () -> Unit,
    onEdit: () -> Unit
) {
    val profile = appModel.profile

    SectionHeader(t("Your baseline"))
    Text(
        t("What you told us you used to smoke"),
        color = Theme.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 12.dp)
    )
    // A missing profile shows zero cigarettes instead of hiding the row.
    Text(
        t("%1\$s a day", Format.cigarettes(profile?.baselineCigarettesPerDay ?: 0.0)),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 8.dp, top = 2.dp)
    )

    // When there is no forecast, the whole block is skipped, heading included, rather than showing
    // an empty line.
    val forecast = appModel.forecast()
    if (forecast != null) {
        Text(
            t("Where that points, on current habits"),
            color = Theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
        // The argument order must match the numbered placeholders, so translations can reorder
        // them freely.
        val forecastText = t(
            "About %1\$s. Average life expectancy for someone your age and sex is %2\$s (%3\$s).",
            Format.durationYears(forecast.forecastAge),
            Format.durationYears(forecast.baselineLifeExpectancy),
            countryName
        )
        Text(
            forecastText,
            color = Theme.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 8.dp, top = 2.dp)
        )
    }

    HorizontalDivider(color = Theme.divider, modifier = Modifier.padding(vertical = 4.dp))

    // The whole row is one click target with a button role, so the label and value are announced
    // and activated together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = t("Choose a country"),
                role = Role.Button,
                onClick = onOpenCountryPicker
            )
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(t("Country"), color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(countryName, color = Theme.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // The arrow is decorative, so it has no content description. The row's click label already
        // names the action for screen readers.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = Theme.textSecondary
        )
    }

    // The fallback notice appears only when the device region has a display name. With no name,
    // nothing is shown, even though the figures come from a fallback table.
    if (choice.isFallback) {
        LifeTableChoiceDisplay.deviceRegionDisplayName()?.let { regionName ->
            Text(
                t("There is no table for %1\$s, so these are the figures for the United States.", regionName),
                color = Theme.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }

    TextLinkButton(t("Update what you smoke"), onClick = onEdit)
}
