package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.QuickSelectChipRow
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.domain.EntitlementTier
import com.ixdetix.domain.GraduationPolicy
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t

/**
 * Edits go only into the caller's value state. Nothing in this function saves them.
 */
@Composable
private fun BaselineEditSheetColumn(
    quickValues: List<Double>,
    value: MutableDoubleState,
) {
    // Scrolling keeps the stepper and chips reachable when the sheet is shorter than its content.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            t("Your daily check-ins are measured against this number."),
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )
        Text(
            t(
                "To record cutting down, use today's check-in. Lowering this number " +
                    "reduces the credit past days show, because they are measured against it."
            ),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
        // The stepper stops at 80. Chip values are passed through unchanged.
        CigaretteCountStepper(
            value = value.doubleValue,
            onValueChange = { value.doubleValue = it },
            max = 80.0,
            contentDescription = t("Baseline cigarettes per day"),
        )
        // The chips and the stepper read and write the same state, so picking a chip moves the
        // stepper, and the chip matching the stepper's value shows as selected.
        QuickSelectChipRow(
            values = quickValues,
            selected = value.doubleValue,
            onSelect = { value.doubleValue = it },
        )
    }
}

// ── Premium ──

@Composable
private fun ColumnScope.PremiumSectionContent(isFree: Boolean, appModel: AppModel, onSeeFinish: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!isFree) SectionHeader(t("Premium"))

        if (appModel.hasGraduated) {
            // The user has reached the finish line, by smoke-free days or by declaring
            // they no longer need the app; every Premium feature is now included.
            Text(t("You made it to the finish line."), color = Theme.textPrimary, fontWeight = FontWeight.SemiBold)
            Text(
                t("Every Premium feature is now included at no charge, on every device you use."),
                color = Theme.textSecondary,
                fontSize = 13.sp,
            )
            TextLinkButton(t("See where you finished"), onClick = onSeeFinish)
            ManageSubscription(appModel)
            // Column is inline, so this return exits PremiumSectionContent itself. Graduated users
            // never see the countdown or the self-declare link, and they get ManageSubscription
            // whatever their tier.
            return
        }

        val days = appModel.totalSmokeFreeDays
        val remaining = GraduationPolicy.daysRemaining(days)
        Text(t("The finish line"), color = Theme.textPrimary, fontWeight = FontWeight.Medium)
        Text(
            p(
                "%1\$d smoke-free days so far. At %2\$d every Premium feature is " +
                    "included at no charge. %3\$d to go.",
                days, days, 365, remaining,
            ),
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )

        // Once the policy allows it, the user may declare themselves graduated.
        if (GraduationPolicy.canSelfDeclare(days)) {
            TextLinkButton(t("I don't need this anymore"), onClick = { appModel.declareGraduated() })
        }

        // Before graduation, only Premium users see subscription management. After graduation it
        // is shown above for every tier.
        if (appModel.entitlementTier == EntitlementTier.PREMIUM) ManageSubscription(appModel)
    }
}
